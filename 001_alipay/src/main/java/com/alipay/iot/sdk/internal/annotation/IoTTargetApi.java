package com.alipay.iot.sdk.internal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * IoT API注解类
 *<br>
 * 标注方法适用的 service 版本范围。
 *
 */
@Target(value = {ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface IoTTargetApi {

    /**
     * API最小适用的{@code sdkservice}版本。
     */
    String minServiceVersion() default "";

    /**
     * API最大适用的{@code sdkservice}版本。
     */
    String maxServiceVersion() default "";
}
