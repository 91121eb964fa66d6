/*
 * Builds settings maps, either loaded from YAML or filled in by hand, and renders them with
 * MsgframeTemplate.getMsgframeTemplate into client config XML. The checks match text fragments of
 * that XML. The first test also parses the XML back into the generated MsgframeCfgDocument types
 * to confirm that the values land in the right elements. Expected fragments embed the platform
 * line break, so they hold on any OS.
 */
package com.ai.ipu.msgframe.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.asiainfo.msgframe.Clusters;
import com.asiainfo.msgframe.MsgframeCfgDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.yaml.snakeyaml.Yaml;

public class MsgframeTemplateTest {

    /**
     * Read once when the class loads; it matches the template output only because both come from
     * the same getCRLF call.
     */
    private static final String N = CommonUtil.getCRLF();

    @Test
    public void settingsBecomeTheClientConfig() throws Exception {
        // Top-level keys fill the template placeholders; in the url map, host becomes the element
        // text and user becomes an attribute.
        Map<String, Object> settings = new Yaml().load("name: demo\nversion: 1.0\n"
                + "queues: [{name: ORDER_QUEUE, center: demo}]\n"
                + "clusters: [{name: c1, type: activemq, url: {host: 'tcp://h:1', user: u}, desc: primary}]\n");
        String xml = MsgframeTemplate.getMsgframeTemplate(settings);
        assertTrue(xml.contains("配置文件版本：1.0"));
        // The password missing from the url map comes out as admin, and the cluster body ends with
        // two line breaks before its close tag.
        assertTrue(xml.contains("desc=\"primary\"  ><url user=\"u\" password=\"admin\">tcp://h:1</url>" + N + N + "</cluster>"));

        // Parsing through the generated document types checks that the output is well-formed XML,
        // not just matching text.
        MsgframeCfgDocument.MsgframeCfg cfg = MsgframeCfgDocument.Factory.parse(xml).getMsgframeCfg();
        assertEquals("demo", cfg.getName());
        assertEquals("demo", cfg.getDestinations().getQueueArray(0).getCenter());
        Clusters.Cluster cluster = cfg.getClusters().getClusterArray(0);
        assertEquals("activemq", cluster.getType());
        assertEquals("tcp://h:1", cluster.getUrlArray(0).getStringValue());
    }

    @Test
    public void eachKindOfValueFillsItsPlaceholder() {
        Map<String, Object> params = new Yaml().load("outer:\n  name: inner\n  centers: [{name: c}]\n"
                + "  clusters: [{name: c9, url: {host: h9}, desc: d}]\n  subscribes: []\n");
        // A String array is written with a line break after each item and without escaping:
        // {"<a/>", "<b/>"} gives "<a/>" N "<b/>" N.
        params.put("version", new String[] {"<a/>", "<b/>"});
        List<Map<String, Object>> queues = new ArrayList<Map<String, Object>>();
        // Entries built as HashMap come out as hashmap elements, while the YAML-loaded centers and
        // clusters lists give center and cluster elements.
        queues.add(new HashMap<String, Object>(Map.of("name", "q")));
        params.put("queues", queues);

        String xml = MsgframeTemplate.getMsgframeTemplate(params);
        assertTrue(xml.contains("<a/>" + N + "<b/>" + N));
        assertTrue(xml.contains("<name>inner</name>"));
        assertTrue(xml.contains("<center name=\"c\"  />" + N));
        assertTrue(xml.contains("<cluster name=\"c9\" desc=\"d\"  ><url user=\"admin\" password=\"admin\">h9</url>" + N + N + "</cluster>"));
        assertTrue(xml.contains("<hashmap name=\"q\"  />"));
        // A placeholder with no matching key, such as timeout, stays in the output unchanged.
        assertTrue(xml.contains("timeout=\"#{{timeout}}\""));
        // An empty list such as subscribes replaces its placeholder with nothing.
        assertFalse(xml.contains("#{{subscribes}}"));
    }
}
