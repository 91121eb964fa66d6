/*
 * Starts a Spring annotation context over the com.ai.ipu.msgframe package, then prints the name
 * and Kafka settings exposed by MsgframeUtil and walks the model tree built from the container
 * configuration. For each queue it looks up the subject model by queue name, goes through its
 * clusters and brokers, and prints every broker with its producers' tag and index and its
 * consumers' physical queue. Pooled ActiveMQ connections are cleared before the context is closed.
 */
import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.model.impl.ClusterModel;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.resources.ActiveMQResources;
import com.ai.ipu.msgframe.util.MsgframeUtil;
import com.asiainfo.msgframe.Destination;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：Spring 启动 MsgframeUtil，读取当前目录下的 application-ipuSpringMsgframe.yml，打印配置与模型
 */
public class MsgframeExample {

    public static void main(String[] args) throws Exception {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.ai.ipu.msgframe");
        System.out.println("name: " + MsgframeUtil.getName());
        System.out.println("kafka: " + MsgframeUtil.getKafkaParams());
        // ContainerModel.getCfg() is static and returns null until a configuration has been
        // applied, so a configuration must be loaded by the time this loop runs.
        for (Destination queue : ContainerModel.getCfg().getDestinations().getQueueArray()) {
            for (ClusterModel cluster : ContainerModel.getInstance().getSubjectModel(queue.getName()).getClusters()) {
                for (BrokerModel broker : cluster.getBrokers()) {
                    System.out.println(broker);
                    for (ProducerModel producer : broker.getProducers()) {
                        System.out.println("    producer " + producer.getTag() + " / " + producer.getIndex());
                    }
                    for (ConsumerModel consumer : broker.getConsumers()) {
                        System.out.println("    consumer " + consumer.getRealQueue());
                    }
                }
            }
        }
        ActiveMQResources.getInstance().clearConnResources();
        context.close();
    }
}
