package com.ai.aif.msgframe.common.route.impl;

/**
 * @Description: 目的地信息
 */
public class DestinationInfo {

    private String tag;

    private int index;

    private String realQueue;

    /**
     * 构造器
     *
     * @param tag       标识
     * @param index     序号
     * @param realQueue 物理队列
     */
    public DestinationInfo(String tag, int index, String realQueue) {
        this.tag = tag;
        this.index = index;
        this.realQueue = realQueue;
    }

    /**
     * 获取标识
     *
     * @return 标识
     */
    public String getTag() {
        return this.tag;
    }

    /**
     * 获取序号
     *
     * @return 序号
     */
    public int getIndex() {
        return this.index;
    }

    /**
     * 获取物理队列
     *
     * @return 物理队列
     */
    public String getRealQueue() {
        return this.realQueue;
    }
}
