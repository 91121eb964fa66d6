// 替身：代替基础库 com.ai.ipu.basic 中的异常类（任何公开仓库都不提供该库）。
package com.ai.ipu.basic.util;

/**
 * 框架异常
 */
public class IpuException extends Exception {

    /**
     * 构造器
     *
     * @param message 异常信息
     */
    public IpuException(String message) {
        super(message);
    }
}
