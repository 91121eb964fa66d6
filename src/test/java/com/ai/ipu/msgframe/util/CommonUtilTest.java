/*
 * Sets os.name to each sample value and checks the OS label and line break CommonUtil derives from
 * it, so CommonUtil must read the property on every call.
 */
package com.ai.ipu.msgframe.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommonUtilTest {

    @Test
    public void osAndLineBreakFollowOsName() {
        String saved = System.getProperty("os.name");
        // Each row holds an os.name value, the expected getOs label and the expected getCRLF
        // result; an unknown name like SunOS gives Other with a bare newline.
        String[][] cases = {{"Windows 10", "Windows", "\r\n"}, {"Linux", "Linux", "\n"}, {"Mac OS X", "Mac", "\r"},
                {"SunOS", "Other", "\n"}};
        try {
            for (String[] c : cases) {
                System.setProperty("os.name", c[0]);
                assertEquals(c[1], CommonUtil.getOs());
                assertEquals(c[2], CommonUtil.getCRLF());
            }
        } finally {
            // Runs even when an assertion fails, so later tests in the same JVM see the real
            // os.name.
            System.setProperty("os.name", saved);
        }
    }
}
