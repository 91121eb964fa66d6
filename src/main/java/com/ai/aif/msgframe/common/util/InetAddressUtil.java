/*
 * Static helpers for the local host's address and name and for the appId system property.
 */
package com.ai.aif.msgframe.common.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * @Description: 本机地址信息
 */
public class InetAddressUtil {

    /**
     * 获取本机IP
     *
     * @return IP
     */
    public static String getIp() {
        return localHost().getHostAddress();
    }

    /**
     * 获取本机主机名
     *
     * @return 主机名
     */
    public static String getHostName() {
        return localHost().getHostName();
    }

    /**
     * 获取应用标识，取系统属性appId
     *
     * @return 应用标识
     */
    public static String getAppId() {
        // Returns null when the JVM was started without an appId property.
        return System.getProperty("appId");
    }

    /**
     * If the local host name cannot be resolved, falls back to the loopback address so getIp and
     * getHostName still return a value.
     */
    private static InetAddress localHost() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }
}
