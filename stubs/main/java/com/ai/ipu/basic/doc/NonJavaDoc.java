// 替身：代替基础库 com.ai.ipu.basic 中的同名注解（任何公开仓库都不提供该库），只作标记。
package com.ai.ipu.basic.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 标记不生成JavaDoc的类
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface NonJavaDoc {
}
