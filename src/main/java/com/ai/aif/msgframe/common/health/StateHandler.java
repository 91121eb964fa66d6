package com.ai.aif.msgframe.common.health;

import com.ai.aif.msgframe.common.model.IMsgframeModel;

/**
 * @Description: 连接状态处理
 */
public abstract class StateHandler implements IMsgframeModel {

    /**
     * 处理断线
     *
     * @param model 断线的下级模型
     */
    protected abstract void handleDisconnection(IMsgframeModel model);

    /**
     * 处理重连
     *
     * @param model 重连的下级模型
     */
    protected abstract void handleReconnect(IMsgframeModel model);
}
