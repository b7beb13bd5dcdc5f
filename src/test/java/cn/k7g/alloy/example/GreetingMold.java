/*
 * Declares templates whose methods the context serves as a bean. Each call renders the method's
 * template with its arguments as variables named after the parameters, at the method's level.
 */
package cn.k7g.alloy.example;

import cn.k7g.alloy.annotation.MoldContent;
import cn.k7g.alloy.annotation.MoldParam;

@MoldContent
public interface GreetingMold {
    @MoldContent("Hello #{#name}")
    String hello(String name);

    @MoldContent("Hello #{#upper}")
    String helloUpper(@MoldParam(name = "upper", var = UpperVar.class) String name);

    @MoldContent("#{#name.toUpperCase()}")
    String upperSafe(String name);

    /**
     * The template is the same as upperSafe's; only the MIX_UNSAFE level lets the toUpperCase call
     * through.
     */
    @MoldContent(value = "#{#name.toUpperCase()}", execLevel = MoldContent.Level.MIX_UNSAFE)
    String upperMixUnsafe(String name);

    @MoldContent(value = "#{T(java.lang.Math).max(#a, #b)}", execLevel = MoldContent.Level.UNCONTROLLED)
    String max(Integer a, Integer b);

    /**
     * The trigger receives the rendered String as #_result, and its length is returned: 11 for
     * Alice.
     */
    @MoldContent(value = "Hello #{#name}", trigger = "#{#_result.length()}")
    Integer helloLength(String name);
}
