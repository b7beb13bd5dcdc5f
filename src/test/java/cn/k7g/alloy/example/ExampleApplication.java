/*
 * Configuration for the tests, plus a main method that prints one line per feature. It enables
 * Alloy for its own package and registers an ObjectMapper and the example handler under the
 * default handler name. It also defines the Order record whose id carries AlloyContent. main walks
 * the same steps as AlloyTest, catching the refused SAFE call and an invalid decode so every line
 * still prints.
 */
package cn.k7g.alloy.example;

import cn.k7g.alloy.annotation.AlloyContent;
import cn.k7g.alloy.autoconfiguration.AlloyAutoConfigurationSelector;
import cn.k7g.alloy.autoconfiguration.EnableAlloyAutoConfiguration;
import cn.k7g.alloy.exception.AlloyContentDecodeException;
import cn.k7g.alloy.expose.AlloyContentHandler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableAlloyAutoConfiguration(moldBasePackages = "cn.k7g.alloy.example",
    enhanceExceptionMessageProperties = {"classpath:example-messages.properties", "file:no-such-messages.properties"})
public class ExampleApplication {
    // getBean looks up the loaded message Properties by this exact string, so a wrong name fails
    // only at lookup time.
    public static final String MESSAGES = "cn.k7g.alloy.ioc.processor.EnhanceExceptionResponse.EXCEPTION_MESSAGES_PROPERTIES";

    // id uses the default bean name, so it resolves to the handler bean defined below.
    public record Order(@AlloyContent Long id, String item) {
    }

    @Bean
    public ObjectMapper objectMapper() {
        return new ObjectMapper();
    }

    // Registered under DEFAULT_BEAN_NAME so that AlloyContent fields without a value, such as
    // Order.id, find this handler.
    @Bean(AlloyContentHandler.DEFAULT_BEAN_NAME)
    public ExampleContentHandler alloyContentHandler() {
        return new ExampleContentHandler();
    }

    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleApplication.class)) {
            GreetingMold mold = context.getBean(GreetingMold.class);
            ExampleContentHandler handler = context.getBean(ExampleContentHandler.class);
            System.out.println("turn on: moldBasePackages = "
                + Arrays.toString(AlloyAutoConfigurationSelector.enableAlloy.getStringArray("moldBasePackages"))
                + ", moldService = " + context.getBean("moldService").getClass().getSimpleName());
            System.out.println("mold bean: " + (mold != null));
            System.out.println("render: " + mold.hello("Alice"));
            System.out.println("typed var: " + mold.helloUpper("Alice"));
            String safe;
            // The DEFAULT level refuses toUpperCase, so safe becomes "refused" instead of main
            // aborting.
            try {
                safe = mold.upperSafe("Alice");
            } catch (RuntimeException e) {
                safe = "refused";
            }
            System.out.println("levels: SAFE " + safe + ", MIX_UNSAFE " + mold.upperMixUnsafe("Alice")
                + ", UNCONTROLLED " + mold.max(3, 7));
            System.out.println("trigger: " + mold.helloLength("Alice"));
            System.out.println("exception messages: " + context.getBean(MESSAGES));
            String text = handler.encodeObject(new Order(42L, "book"));
            // Logging in before decoding shows that text encoded anonymously still decodes for a
            // logged-in user.
            handler.setLogin(true);
            String decoded = handler.decodeObject(text, Order.class).toString();
            // "not-valid" is refused, and its exception message is added to the printed line.
            try {
                handler.decodeObject("not-valid", Order.class);
            } catch (AlloyContentDecodeException e) {
                decoded += ", invalid text: " + e.getMessage();
            }
            System.out.println("hide content: " + text + " -> logged in decodes " + decoded);
            AlloyContent alloyContent = Order.class.getDeclaredField("id").getAnnotation(AlloyContent.class);
            // Prints true only when newInstance returns the same handler instance that is
            // registered as a bean.
            System.out.println("find handler: "
                + (AlloyContentHandler.newInstance(context.getBeanFactory(), alloyContent) == handler));
        }
    }
}
