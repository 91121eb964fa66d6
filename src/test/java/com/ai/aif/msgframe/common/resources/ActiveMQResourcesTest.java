/*
 * Tests the ActiveMQResources connection pool against an embedded broker with tcp and amqp
 * connectors. The configuration has cluster c0 on tcp and c1 on amqp, both with pool size 2, and
 * c2 on tcp with pool size 0. The tests check that a pool, keyed by cluster name and url, holds
 * pool-size connections; how reset, stop and clear close and remove them; that a zero pool size is
 * refused; and which object-message payloads can be read back.
 */
package com.ai.aif.msgframe.common.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ai.aif.msgframe.TestBroker;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ActiveMQResourcesTest {

    private static BrokerService broker;

    private static String tcp;

    private static String amqp;

    @BeforeClass
    public static void applyConfig() throws Exception {
        broker = TestBroker.start("tcp://localhost:0", "amqp://localhost:0");
        tcp = TestBroker.url(broker, 0);
        amqp = TestBroker.url(broker, 1);
        // c2 shares c0's tcp address, so only its pool-size setting differs.
        TestBroker.apply("2 " + tcp, "2 " + amqp, "0 " + tcp);
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.stop();
    }

    @Test
    public void poolKeepsPoolSizeConnectionsUntilResetStopOrClear() throws Exception {
        ActiveMQResources resources = ActiveMQResources.getInstance();
        BrokerModel model = TestBroker.brokerModel(0);
        // Copied so the original connections are still at hand after the reset changes the pool;
        // keys join the cluster name and url with an underscore, as in c0_ followed by the tcp
        // address.
        List<Connection> pooled = new ArrayList<Connection>(ActiveMQResources.getCONN_MAP().get("c0_" + tcp));
        assertEquals(2, pooled.size());
        assertEquals(2, ActiveMQResources.getCONN_MAP().get("c1_" + amqp).size());
        // getConnection hands out one of the pooled connections rather than a new one, and a true
        // last argument to createSession gives a transacted session.
        assertTrue(pooled.contains(resources.getConnection("c0", tcp, model)));
        assertTrue(resources.createSession("c0", tcp, model, true).getTransacted());

        // After the reset, the old connections are expected to be closed and the pool refilled
        // with two new ones; a false argument then gives a non-transacted session.
        resources.resetTranPortFailedConn("c0", tcp, model);
        List<Connection> renewed = ActiveMQResources.getCONN_MAP().get("c0_" + tcp);
        assertEquals(2, renewed.size());
        assertTrue(((ActiveMQConnection) pooled.get(0)).isClosed());
        assertFalse(renewed.contains(pooled.get(0)));
        assertFalse(resources.createSession("c0", tcp, model, false).getTransacted());

        // A pool can be stopped either by its key or by queue, cluster, url and broker model;
        // after both calls no pools remain and the renewed connections are closed.
        resources.stopConnection("c1_" + amqp);
        resources.stopConnection("ORDER_QUEUE", "c0", tcp, model);
        assertTrue(ActiveMQResources.getCONN_MAP().isEmpty());
        assertTrue(((ActiveMQConnection) renewed.get(0)).isClosed());

        // Asking for a connection after a stop builds a pool again, and clearConnResources empties
        // the map and closes that connection too.
        ActiveMQConnection again = (ActiveMQConnection) resources.getConnection("c0", tcp, model);
        resources.clearConnResources();
        assertTrue(ActiveMQResources.getCONN_MAP().isEmpty());
        assertTrue(again.isClosed());
    }

    @Test
    public void poolSizeZeroIsRefused() {
        // With poolSize 0 the broker model has no producer, and getConnection throws JMSException
        // instead of handing out a connection.
        BrokerModel model = TestBroker.brokerModel(2);
        assertTrue(model.getProducers().isEmpty());
        assertThrows(JMSException.class, () -> ActiveMQResources.getInstance().getConnection("c2", tcp, model));
    }

    @Test
    public void objectMessagesAreReadOnlyFromTrustedPackages() throws Exception {
        // Runs once over the tcp cluster and once over the amqp cluster: the Integer payload reads
        // back as 7, while the test expects getObject on the URI payload to throw JMSException.
        for (int i = 0; i < 2; i++) {
            BrokerModel model = TestBroker.brokerModel(i);
            Session session = ActiveMQResources.getInstance().createSession("c" + i, model.getUrl(), model, false);
            Queue queue = session.createQueue("OBJECTS" + i);
            MessageProducer producer = session.createProducer(queue);
            MessageConsumer consumer = session.createConsumer(queue);
            producer.send(session.createObjectMessage(Integer.valueOf(7)));
            producer.send(session.createObjectMessage(new URI("tcp://h:1")));
            assertEquals(7, ((ObjectMessage) consumer.receive(5000)).getObject());
            ObjectMessage untrusted = (ObjectMessage) consumer.receive(5000);
            assertThrows(JMSException.class, untrusted::getObject);
        }
    }
}
