/*
 * Tests the model tree built for ORDER_QUEUE against one embedded broker with tcp, amqp and mqtt
 * connectors, each configured as its own cluster c0, c1 or c2 with pool size 2. The class setup
 * applies the configuration once, and all tests share the resulting BrokerModels. The tests cover
 * model construction, producer and consumer creation per transport, lookups, disconnect and
 * reconnect bookkeeping, and the subscribe task running once.
 */
package com.ai.aif.msgframe.common.model.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ai.aif.msgframe.TestBroker;
import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BrokerModelTest {

    private static BrokerService broker;

    @BeforeClass
    public static void applyConfig() throws Exception {
        broker = TestBroker.start("tcp://localhost:0", "amqp://localhost:0", "mqtt://localhost:0");
        // Cluster i gets the resolved address of connector i, so index i in the model tree and on
        // the broker line up in the assertions below.
        TestBroker.apply("2 " + TestBroker.url(broker, 0), "2 " + TestBroker.url(broker, 1), "2 " + TestBroker.url(broker, 2));
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.stop();
    }

    @Test
    public void configBuildsClusterAndBrokerModelsForEachQueue() throws Exception {
        assertEquals("demo", ContainerModel.getCfg().getName());
        SubjectModel subject = ContainerModel.getInstance().getSubjectModel("ORDER_QUEUE");
        assertEquals(3, subject.getClusters().size());
        for (int i = 0; i < 3; i++) {
            ClusterModel cluster = subject.getClusters().get(i);
            assertEquals("c" + i, cluster.getCfg().getName());
            assertEquals(1, cluster.getBrokers().size());
            // Each cluster has one url, so it has one broker model whose url is the connector's
            // resolved address.
            assertEquals(TestBroker.url(broker, i), cluster.getBrokers().get(0).getUrl());
        }
    }

    @Test
    public void eachBrokerModelOpensProducerAndConsumerOverTcpAmqpAndMqtt() throws Exception {
        for (int i = 0; i < 3; i++) {
            BrokerModel model = TestBroker.brokerModel(i);
            assertEquals(1, model.getProducers().size());
            assertEquals("ORDER_QUEUE", model.getProducers().get(0).getTag());
            assertEquals(1, model.getConsumers().size());
            // Two connections per connector match the pool size 2 given in setup.
            assertEquals(2, TestBroker.connections(broker, i));
        }
        // Only the tcp and amqp models create JMS producers, while the mqtt model holds an MQTT
        // client, so the queue counts two producers, not three.
        assertEquals(2, TestBroker.producers(broker, "ORDER_QUEUE"));
    }

    @Test
    public void lookupsMatchTagWildcardOrPhysicalQueueAndFailOtherwise() throws Exception {
        BrokerModel model = TestBroker.brokerModel(0);
        // findProducer matches on both tag and index: ORDER_QUEUE with index 0 returns the same
        // object, while another tag or index 1 throws MsgFrameClientException.
        assertSame(model.getProducers().get(0), model.findProducer("ORDER_QUEUE", 0));
        assertThrows(MsgFrameClientException.class, () -> model.findProducer("OTHER", 0));
        assertThrows(MsgFrameClientException.class, () -> model.findProducer("ORDER_QUEUE", 1));

        List<ConsumerModel> found = new ArrayList<ConsumerModel>();
        // found accumulates across calls. The array's * and the space-padded ORDER_QUEUE each add
        // the broker's consumer, and the list form adds one more, so there are three entries
        // although the broker has one consumer.
        model.findConsumerModel(found, new String[] {"*", " ORDER_QUEUE "});
        model.findConsumerModel(found, List.of("ORDER_QUEUE"));
        assertEquals(3, found.size());
        assertThrows(MsgFrameClientException.class, () -> model.findConsumerModel(found, new String[] {"OTHER"}));
        assertThrows(MsgFrameClientException.class, () -> model.findConsumerModel(found, List.of("OTHER")));
    }

    @Test
    public void lostAndRegainedProducersReachTheCluster() {
        BrokerModel model = TestBroker.brokerModel(1);
        ClusterModel cluster = model.getParentModel();
        ProducerModel producer = model.getProducers().get(0);
        ConsumerModel consumer = model.getConsumers().get(0);

        // The test expects that losing the consumer alone keeps the broker in the cluster's live
        // list, while losing its only producer removes it.
        model.handleDisconnection(consumer);
        assertTrue(model.getConsumers().isEmpty());
        assertTrue(cluster.getLiveBrokers().contains(model));
        model.handleDisconnection(producer);
        assertFalse(cluster.getLiveBrokers().contains(model));

        // Reconnecting the producer twice must not duplicate it. The model ends as it started,
        // which matters because the other tests use the same shared model.
        model.handleReconnect(producer);
        model.handleReconnect(producer);
        model.handleReconnect(consumer);
        assertEquals(List.of(producer), model.getProducers());
        assertEquals(List.of(consumer), model.getConsumers());
        assertEquals(List.of(model), cluster.getLiveBrokers());
    }

    @Test
    public void subscribeTaskRunsOnce() {
        BrokerModel model = TestBroker.brokerModel(2);
        AtomicInteger runs = new AtomicInteger();
        // Two runSubscribeTask calls after registering leave the counter at 1, so the registered
        // task runs only once.
        model.registerSubscribeTask(runs::incrementAndGet);
        model.runSubscribeTask();
        model.runSubscribeTask();
        assertEquals(1, runs.get());
    }
}
