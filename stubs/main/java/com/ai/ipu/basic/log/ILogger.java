// 替身：代替基础库 com.ai.ipu.basic 中的日志接口（任何公开仓库都不提供该库），只含被调用的方法。
package com.ai.ipu.basic.log;

/**
 * 日志接口
 */
public interface ILogger {

    /**
     * 记录信息及异常
     *
     * @param message 信息
     * @param e       异常
     */
    void info(String message, Throwable e);
}
