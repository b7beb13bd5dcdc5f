/*
 * Importing AlloyAutoConfigurationSelector makes this annotation's attributes readable through its
 * enableAlloy field. The example passes its own package as moldBasePackages, plus two message
 * resource locations.
 */
package cn.k7g.alloy.autoconfiguration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(AlloyAutoConfigurationSelector.class)
public @interface EnableAlloyAutoConfiguration {
    String[] moldBasePackages() default {};

    String[] enhanceExceptionMessageProperties() default {};
}
