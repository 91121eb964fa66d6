package com.ai.aif.msgframe.common.exception;

/**
 * @Description: 消息框架客户端异常
 */
public class MsgFrameClientException extends Exception {

    /**
     * 构造器
     *
     * @param message 异常信息
     */
    public MsgFrameClientException(String message) {
        super(message);
    }
}
