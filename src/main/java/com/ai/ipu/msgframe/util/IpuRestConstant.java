/*
 * Holds shared string constants: the default character encoding, the system property key and
 * labels used to classify the operating system, and the line separator for each platform.
 */
package com.ai.ipu.msgframe.util;

import com.ai.ipu.basic.doc.NonJavaDoc;

/**
 * 常量类
 * 
 */
@NonJavaDoc
public class IpuRestConstant {
    /**
     * default Encoding
     */
    public final static String ENCODE = "UTF-8";
    
    @NonJavaDoc
    public static class OS {
    	/**
    	 * This is a key passed to System.getProperty, not one of the platform labels below.
    	 */
    	public final static String OS_TYPE = "os.name";
		public final static String WINDOWS = "Windows";
    	public final static String LINUX = "Linux";
    	public final static String MAC = "Mac";
    	public final static String OTHER = "Other";
    }
    
    @NonJavaDoc
    public static class CRLF {
    	public final static String WINDOWS = "\r\n";
    	public final static String LINUX = "\n";
    	public final static String MAC = "\r";
    }
}
