/*
 * Writes a settings YAML into the working directory and starts a Spring context that scans
 * com.ai.ipu.msgframe. It then checks that MsgframeUtil and the client models pick up those
 * settings and connect to an embedded broker. The After method removes the file, so each test
 * starts with none. Without the file, reading the name throws IpuException.
 */
package com.ai.ipu.msgframe.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.aif.msgframe.TestBroker;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.model.impl.ClusterModel;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.resources.ActiveMQResources;
import com.ai.ipu.basic.util.IpuException;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.jms.Connection;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class MsgframeUtilTest {

    /**
     * The path is relative, so it resolves against the working directory.
     */
    private static final File YAML = new File("application-ipuSpringMsgframe.yml");

    /**
     * The first %s takes the broker URL as the cluster host, and the second takes the body of the
     * producer map.
     */
    private static final String SETTINGS = "ipu:\n  msgframe:\n    name: demo\n"
            + "    queues: [{name: ORDER_QUEUE, center: demo}]\n"
            + "    centers: [{name: demo, containClusters: c1}]\n"
            + "    clusters: [{name: c1, type: activemq, poolSize: 2, url: {host: '%s'}}]\n"
            + "    producer: {%s}\n";

    @After
    public void removeYaml() {
        YAML.delete();
    }

    @Test
    public void springStartAppliesTheYamlInTheWorkingDirectory() throws Exception {
        // Port 0 asks the OS for a free port, so the real URL is read back from the running broker
        // before it goes into the YAML.
        BrokerService broker = TestBroker.start("tcp://localhost:0");
        String url = TestBroker.url(broker, 0);
        Files.writeString(YAML.toPath(), String.format(SETTINGS, url, "kafka: {acks: all}"));
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.ai.ipu.msgframe")) {
            assertEquals("demo", MsgframeUtil.getName());
            assertEquals(Map.of("acks", "all"), MsgframeUtil.getKafkaParams());
            assertEquals("demo", ContainerModel.getCfg().getName());
            ClusterModel cluster = ContainerModel.getInstance().getSubjectModel("ORDER_QUEUE").getClusters().get(0);
            assertEquals("c1", cluster.getCfg().getName());
            BrokerModel brokerModel = cluster.getBrokers().get(0);
            assertEquals(url, brokerModel.getUrl());
            assertEquals(0, brokerModel.getProducers().get(0).getIndex());
            assertEquals("ORDER_QUEUE", brokerModel.getConsumers().get(0).getRealQueue());
            // poolSize 2 in the settings shows up as two open connections on the broker.
            assertEquals(2, TestBroker.connections(broker, 0));
            // Connections are grouped under the cluster name, an underscore and the URL, and each
            // client ID carries the center name.
            for (Connection connection : ActiveMQResources.getCONN_MAP().get("c1_" + url)) {
                assertTrue(connection.getClientID().contains("_center:demo_"));
            }

            // Rewriting the file without a kafka key and calling updateConfig clears the old acks
            // entry instead of keeping it.
            Files.writeString(YAML.toPath(), String.format(SETTINGS, url, "other: 1"));
            context.getBean(MsgframeUtil.class).updateConfig();
            assertTrue(MsgframeUtil.getKafkaParams().isEmpty());
        } finally {
            // Runs after try-with-resources has closed the context, and also when an assertion
            // fails.
            broker.stop();
        }
    }

    /**
     * The context must start without a settings file; only getName is expected to throw
     * IpuException.
     */
    @Test(expected = IpuException.class)
    public void startWithoutYamlLeavesNoConfig() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.ai.ipu.msgframe")) {
            MsgframeUtil.getName();
        }
    }
}
