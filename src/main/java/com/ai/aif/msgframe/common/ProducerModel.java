/*
 * Abstract base for producer models: it keeps the DestinationInfo given at construction and
 * answers tag and index queries by reading from it, leaving transport state to subclasses.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.model.IMsgframeModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;

/**
 * @Description: 生产者模型
 */
public abstract class ProducerModel implements IMsgframeModel {

    private DestinationInfo destination;

    /**
     * 构造器
     *
     * @param destination 目的地
     */
    protected ProducerModel(DestinationInfo destination) {
        this.destination = destination;
    }

    /**
     * 获取标识
     *
     * @return 标识
     */
    public String getTag() {
        return this.destination.getTag();
    }

    /**
     * 获取序号
     *
     * @return 序号
     */
    public int getIndex() {
        return this.destination.getIndex();
    }
}
