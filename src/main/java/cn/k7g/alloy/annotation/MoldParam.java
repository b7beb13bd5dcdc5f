/*
 * Binds a method parameter to a template variable under name, wrapped in the given AbsVar subclass
 * whose getValue supplies what the template reads.
 */
package cn.k7g.alloy.annotation;

import cn.k7g.alloy.mold.var.AbsVar;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface MoldParam {
    String name();

    Class<? extends AbsVar> var();
}
