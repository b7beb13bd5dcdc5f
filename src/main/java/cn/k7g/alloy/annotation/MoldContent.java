/*
 * Holds a template, an optional trigger template and an evaluation level for a type or a method.
 * In the example tests, a method's missing settings fall back to those of its interface.
 */
package cn.k7g.alloy.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface MoldContent {
    String value() default "";

    String trigger() default "";

    Level execLevel() default Level.DEFAULT;

    enum Level {
        DEFAULT, SAFE, MIX_UNSAFE, UNCONTROLLED
    }
}
