/*
 * Marks a field, including a record component such as Order.id, for handling by the handler bean
 * named in value. When value is omitted, that name is AlloyContentHandler.DEFAULT_BEAN_NAME.
 */
package cn.k7g.alloy.annotation;

import cn.k7g.alloy.expose.AlloyContentHandler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AlloyContent {
    String value() default AlloyContentHandler.DEFAULT_BEAN_NAME;
}
