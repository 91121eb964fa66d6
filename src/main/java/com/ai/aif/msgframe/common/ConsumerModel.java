/*
 * Abstract base for consumer models: it keeps the DestinationInfo given at construction and
 * answers tag and physical-queue queries by reading from it, leaving transport state to
 * subclasses.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.model.IMsgframeModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;

/**
 * @Description: 消费者模型
 */
public abstract class ConsumerModel implements IMsgframeModel {

    private DestinationInfo destination;

    /**
     * 构造器
     *
     * @param destination 目的地
     */
    protected ConsumerModel(DestinationInfo destination) {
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
     * 获取物理队列
     *
     * @return 物理队列
     */
    public String getRealQueue() {
        return this.destination.getRealQueue();
    }
}
