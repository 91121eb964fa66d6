/*
 * Holds the parsed client configuration in a static field, plus a map from queue name to
 * SubjectModel reached through one shared instance. updateConfig parses the XML, stores it, builds
 * a fresh SubjectModel for every queue and swaps the whole map in with one assignment, so lookups
 * read either the old map or the new one.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.asiainfo.msgframe.Destination;
import com.asiainfo.msgframe.MsgframeCfgDocument;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlbeans.XmlException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 容器模型，持有客户端配置及其主题模型
 */
public class ContainerModel {

    /**
     * 日志
     */
    private static final Logger logger = LoggerFactory.getLogger(ContainerModel.class);

    private static final ContainerModel INSTANCE = new ContainerModel();

    private static volatile MsgframeCfgDocument.MsgframeCfg cfg;

    private volatile Map<String, SubjectModel> subjectModels = new HashMap<String, SubjectModel>();

    /**
     * 获取实例
     *
     * @return 容器模型
     */
    public static ContainerModel getInstance() {
        return INSTANCE;
    }

    /**
     * 获取当前配置
     *
     * @return 客户端配置
     */
    public static MsgframeCfgDocument.MsgframeCfg getCfg() {
        return cfg;
    }

    /**
     * 更新配置，按每个队列重建主题模型
     *
     * @param in XML配置
     */
    public void updateConfig(InputStream in) throws XmlException, IOException, MsgFrameClientException {
        // The static config must be assigned before the loop because each SubjectModel constructor
        // reads ContainerModel.getCfg(); a parse failure throws before anything is replaced.
        cfg = MsgframeCfgDocument.Factory.parse(in).getMsgframeCfg();
        Map<String, SubjectModel> models = new HashMap<String, SubjectModel>();
        for (Destination queue : cfg.getDestinations().getQueueArray()) {
            // If two queues share a name, only the later subject model is kept.
            models.put(queue.getName(), new SubjectModel(queue));
        }
        this.subjectModels = models;
        logger.info("msgframe配置已更新，主题：" + models.keySet());
    }

    /**
     * 获取主题模型
     *
     * @param subject 主题
     * @return 主题模型
     */
    public SubjectModel getSubjectModel(String subject) {
        // Returns null for a subject that is not in the current config.
        return this.subjectModels.get(subject);
    }
}
