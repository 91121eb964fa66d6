/*
 * Models one queue from the configuration and the clusters that serve it. The constructor finds
 * the center named by the queue, splits that center's comma-separated cluster list, and adds a
 * ClusterModel for each cluster config whose name matches a trimmed entry; each ClusterModel in
 * turn builds its brokers.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.model.IMsgframeModel;
import com.asiainfo.msgframe.Clusters;
import com.asiainfo.msgframe.Destination;
import com.asiainfo.msgframe.MsgframeCfgDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 主题模型
 */
public class SubjectModel implements IMsgframeModel {

    private Destination cfg;

    private List<ClusterModel> clusters = new ArrayList<ClusterModel>();

    /**
     * 构造器，为主题所属中心的每个群组创建群组模型
     *
     * @param cfg 队列配置
     */
    public SubjectModel(Destination cfg) throws MsgFrameClientException {
        this.cfg = cfg;
        // Reads the container's current config, so ContainerModel must have stored it first; while
        // it is null, the next call throws NullPointerException.
        MsgframeCfgDocument.MsgframeCfg containerCfg = ContainerModel.getCfg();
        for (MsgframeCfgDocument.MsgframeCfg.Centers.Center center : containerCfg.getCenters().getCenterArray()) {
            if (!center.getName().equals(cfg.getCenter())) {
                continue;
            }
            // For containClusters 'c0, c1' the split gives c0 and ' c1', trimmed to c1, so
            // clusters are added in list order. A queue whose center matches no center leaves the
            // list empty, and an entry matching two cluster configs adds two models.
            for (String clusterName : center.getContainClusters().split(",")) {
                for (Clusters.Cluster cluster : containerCfg.getClusters().getClusterArray()) {
                    if (cluster.getName().equals(clusterName.trim())) {
                        this.clusters.add(new ClusterModel(this, cluster));
                    }
                }
            }
        }
    }

    /**
     * 获取队列配置
     *
     * @return 队列配置
     */
    public Destination getCfg() {
        return this.cfg;
    }

    /**
     * 获取主题
     *
     * @return 主题
     */
    public String getSubject() {
        return this.cfg.getName();
    }

    /**
     * 获取群组模型
     *
     * @return 群组模型
     */
    public List<ClusterModel> getClusters() {
        return this.clusters;
    }

    public String toString() {
        return "[subject]" + getSubject();
    }
}
