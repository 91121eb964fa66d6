/*
 * Test helpers that start an embedded ActiveMQ broker with a single authenticated user, read back
 * its connectors, and feed the container a generated configuration. apply builds a YAML settings
 * string, turns it into XML with MsgframeTemplate and passes it to ContainerModel.updateConfig,
 * which rebuilds the ORDER_QUEUE subject model and its brokers. brokerModel then reaches the first
 * broker of a chosen cluster.
 */
package com.ai.aif.msgframe;

import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.ipu.msgframe.util.MsgframeTemplate;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.SimpleAuthenticationPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * 测试用：内嵌ActiveMQ及按YAML设置更新容器配置
 */
public class TestBroker {

    /**
     * 启动内嵌ActiveMQ，每个地址一个连接器，端口0取空闲端口；只认模板默认的用户admin/admin
     */
    public static BrokerService start(String... urls) throws Exception {
        BrokerService broker = new BrokerService();
        // Messages are kept in memory only, and no JMX agent is started.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        AuthenticationUser admin = new AuthenticationUser("admin", "admin", "admins");
        broker.setPlugins(new BrokerPlugin[] {new SimpleAuthenticationPlugin(Collections.singletonList(admin))});
        for (String url : urls) {
            // A url ending in :0 binds a free port, which url() reads back afterwards because the
            // configured string does not show it.
            broker.addConnector(url);
        }
        broker.start();
        broker.waitUntilStarted();
        return broker;
    }

    /**
     * 第index个连接器实际监听的地址
     */
    public static String url(BrokerService broker, int index) throws Exception {
        return broker.getTransportConnectors().get(index).getConnectUri().toString();
    }

    /**
     * 第index个连接器上的客户端连接数
     */
    public static int connections(BrokerService broker, int index) {
        // Counts the client connections the connector holds right now; with poolSize 2 the tests
        // expect 2.
        return broker.getTransportConnectors().get(index).getConnections().size();
    }

    /**
     * 队列上的生产者数
     */
    public static long producers(BrokerService broker, String queue) throws Exception {
        return broker.getDestination(new ActiveMQQueue(queue)).getDestinationStatistics().getProducers().getCount();
    }

    /**
     * 按设置生成XML交给ContainerModel：队列ORDER_QUEUE属中心demo，每项"连接数 地址"为一个群组c0、c1…
     */
    public static void apply(String... clusters) throws Exception {
        StringBuilder yaml = new StringBuilder("name: demo\nqueues: [{name: ORDER_QUEUE, center: demo}]\nclusters:\n");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < clusters.length; i++) {
            // Each entry is split on a single space, so the pool size must come first and the url
            // second.
            String[] poolSizeAndUrl = clusters[i].split(" ");
            yaml.append("  - {name: c").append(i).append(", type: activemq, poolSize: ").append(poolSizeAndUrl[0])
                    .append(", url: {host: '").append(poolSizeAndUrl[1]).append("'}}\n");
            names.append(i == 0 ? "c" : ",c").append(i);
        }
        // names joins the cluster names with commas, giving c0,c1,c2 for three entries, and the
        // single center demo lists them all, so every cluster serves ORDER_QUEUE.
        yaml.append("centers: [{name: demo, containClusters: '").append(names).append("'}]\n");
        Map<String, Object> settings = new Yaml().load(yaml.toString());
        String xml = MsgframeTemplate.getMsgframeTemplate(settings);
        ContainerModel.getInstance().updateConfig(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * 主题ORDER_QUEUE第index个群组的Broker模型
     */
    public static BrokerModel brokerModel(int index) {
        // Takes the first broker because each generated cluster has one url; an index past the
        // cluster count throws IndexOutOfBoundsException.
        return ContainerModel.getInstance().getSubjectModel("ORDER_QUEUE").getClusters().get(index).getBrokers().get(0);
    }
}
