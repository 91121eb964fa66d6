package com.ai.aif.msgframe.common.model;

/**
 * @Description: 消息框架模型
 */
public interface IMsgframeModel {
}
