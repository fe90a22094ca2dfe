/*
 * Declares a marker annotation, nested in a holder class and kept only in source, for parameters,
 * fields or methods carrying an operation type; it has no members and no runtime effect.
 */
package com.valtedor.sdk.http;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class AlexaOperationType {

    /**
     * 标记 Alexa 操作类型的取值
     */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD})
    public @interface value {
    }
}
