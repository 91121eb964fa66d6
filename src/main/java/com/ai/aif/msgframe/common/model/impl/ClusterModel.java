/*
 * Models one configured cluster under a subject. The constructor builds a BrokerModel for each url
 * in the cluster config and records it both in the full broker list and in the live list, so every
 * broker starts out live. Disconnection and reconnect callbacks from a broker move it out of and
 * back into the live list, while the full list stays as built. toString prefixes the parent
 * subject, giving for example [subject]ORDER_QUEUE [cluster]c0.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.health.StateHandler;
import com.ai.aif.msgframe.common.model.IMsgframeModel;
import com.asiainfo.msgframe.Clusters;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @Description: 群组模型
 */
public class ClusterModel extends StateHandler {

    private SubjectModel parentModel;

    private Clusters.Cluster cfg;

    private List<BrokerModel> brokers = new ArrayList<BrokerModel>();

    /**
     * Copy-on-write lets callers iterate the live brokers while disconnect and reconnect callbacks
     * change the list, without ConcurrentModificationException.
     */
    private List<BrokerModel> liveBrokers = new CopyOnWriteArrayList<BrokerModel>();

    /**
     * 构造器，为群组的每个url创建Broker模型
     *
     * @param parentModel 所属主题模型
     * @param cfg         群组配置
     */
    public ClusterModel(SubjectModel parentModel, Clusters.Cluster cfg) throws MsgFrameClientException {
        this.parentModel = parentModel;
        this.cfg = cfg;
        for (Clusters.Cluster.Url url : cfg.getUrlArray()) {
            BrokerModel broker = new BrokerModel(this, url);
            this.brokers.add(broker);
            this.liveBrokers.add(broker);
        }
    }

    /**
     * 获取群组配置
     *
     * @return 群组配置
     */
    public Clusters.Cluster getCfg() {
        return this.cfg;
    }

    /**
     * 获取所属主题模型
     *
     * @return 主题模型
     */
    public SubjectModel getParentModel() {
        return this.parentModel;
    }

    /**
     * 获取所有Broker模型
     *
     * @return Broker模型
     */
    public List<BrokerModel> getBrokers() {
        return this.brokers;
    }

    /**
     * 获取连接正常的Broker模型
     *
     * @return Broker模型
     */
    public List<BrokerModel> getLiveBrokers() {
        return this.liveBrokers;
    }

    protected void handleDisconnection(IMsgframeModel model) {
        this.liveBrokers.remove(model);
    }

    protected void handleReconnect(IMsgframeModel model) {
        // The contains check keeps a broker that reports reconnect twice from being listed twice;
        // the cast throws ClassCastException if the model is not a BrokerModel.
        if (!this.liveBrokers.contains(model)) {
            this.liveBrokers.add((BrokerModel) model);
        }
    }

    public String toString() {
        return this.parentModel.toString() + " [cluster]" + this.cfg.getName();
    }
}
