/*
 * Maps the os.name system property to one of four platform labels and picks the line separator for
 * that label. getCRLF runs getOs again on each call: Windows gives CR LF, Mac gives CR, and Linux
 * or Other fall back to LF.
 */
package com.ai.ipu.msgframe.util;

public class CommonUtil {
    /**
     * 获取系统
     * @return
     */
    public static String getOs(){
        String os = "";
        String osType = System.getProperty(IpuRestConstant.OS.OS_TYPE).toUpperCase();
        // Labels are checked in this order, and the first one found as a case-insensitive
        // substring wins; for example "Windows 10" becomes "WINDOWS 10" and matches Windows.
        if (osType.contains(IpuRestConstant.OS.WINDOWS.toUpperCase())) {
            os = IpuRestConstant.OS.WINDOWS;
        }else if (osType.contains(IpuRestConstant.OS.LINUX.toUpperCase())) {
            os = IpuRestConstant.OS.LINUX;
        }else if (osType.contains(IpuRestConstant.OS.MAC.toUpperCase())) {
            os = IpuRestConstant.OS.MAC;
        }else {
            os = IpuRestConstant.OS.OTHER;
        }
        return os;
    }

    /**
     * 获取换行符
     * @return
     */
    public static String getCRLF(){
        String crlf = IpuRestConstant.CRLF.LINUX;
        String os = getOs();
        if (IpuRestConstant.OS.WINDOWS.equalsIgnoreCase(os)) {
            crlf = IpuRestConstant.CRLF.WINDOWS;
        }else if (IpuRestConstant.OS.MAC.equalsIgnoreCase(os)) {
            crlf = IpuRestConstant.CRLF.MAC;
        }
        return crlf;
    }
}
