// 替身：本地消息服务器启动器，代替生产环境的 ActiveMQ 服务器；实际工作由 activemq-broker 完成。
import org.apache.activemq.broker.BrokerService;

/**
 * 在本机启动非持久化的 ActiveMQ，监听 tcp、amqp 与 mqtt，直到进程被停止
 */
public class BrokerLauncher {

    public static void main(String[] args) throws Exception {
        BrokerService broker = new BrokerService();
        // Messages stay in memory only, unlike ActiveMQ's default persistent store.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://localhost:61616");
        broker.addConnector("amqp://localhost:5672");
        broker.addConnector("mqtt://localhost:1883");
        broker.start();
        broker.waitUntilStopped();
    }
}
