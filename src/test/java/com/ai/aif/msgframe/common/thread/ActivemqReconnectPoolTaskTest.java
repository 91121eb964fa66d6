/*
 * Tests that a broker model configured for an address with nothing listening connects once a
 * broker starts there and then runs its registered subscribe task exactly once. It also checks
 * that every thread named Check_DownBroker is a daemon.
 */
package com.ai.aif.msgframe.common.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.aif.msgframe.TestBroker;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

public class ActivemqReconnectPoolTaskTest {

    @Test(timeout = 30000)
    public void brokerModelConnectsOnceTheBrokerIsUp() throws Exception {
        String url;
        // Binding port 0 and then closing the socket yields a port that was free a moment ago, so
        // the model's first connection attempt finds nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            url = "tcp://localhost:" + socket.getLocalPort();
        }
        TestBroker.apply("1 " + url);
        BrokerModel model = TestBroker.brokerModel(0);
        assertTrue(model.getProducers().isEmpty());
        AtomicInteger runs = new AtomicInteger();
        model.registerSubscribeTask(runs::incrementAndGet);
        // Registering on a broker that has not connected does not run the task yet.
        assertEquals(0, runs.get());

        long start = System.currentTimeMillis();
        BrokerService broker = TestBroker.start(url);
        try {
            while (runs.get() == 0) {
                Thread.sleep(100);
            }
            // The 11-second bound is just over two 5-second retry intervals plus startup time.
            assertTrue(System.currentTimeMillis() - start < 11000);
            assertEquals(1, model.getProducers().size());
            assertEquals(1, model.getConsumers().size());
            // Waiting another half second shows that the task is not run a second time.
            Thread.sleep(500);
            assertEquals(1, runs.get());
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                assertTrue(!thread.getName().startsWith("Check_DownBroker") || thread.isDaemon());
            }
        } finally {
            broker.stop();
        }
    }
}
