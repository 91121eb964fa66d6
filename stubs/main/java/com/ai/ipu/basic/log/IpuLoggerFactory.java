// 替身：代替基础库 com.ai.ipu.basic 中的日志工厂（任何公开仓库都不提供该库），日志交给 slf4j。
package com.ai.ipu.basic.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志工厂
 */
public class IpuLoggerFactory {

    /**
     * 创建日志
     *
     * @param clazz 使用日志的类
     * @return 日志
     */
    public static ILogger createLogger(Class<?> clazz) {
        Logger logger = LoggerFactory.getLogger(clazz);
        return logger::info;
    }
}
