/*
 * Starts one ExampleApplication context for all tests. The tests check the mold beans, the three
 * evaluation levels, triggers, the message properties and hiding content with the handler. The
 * handler bean is shared by every test and keeps its login flag, so each test begins logged out.
 */
package cn.k7g.alloy.example;

import cn.k7g.alloy.annotation.AlloyContent;
import cn.k7g.alloy.annotation.MoldContent;
import cn.k7g.alloy.autoconfiguration.AlloyAutoConfigurationSelector;
import cn.k7g.alloy.example.ExampleApplication.Order;
import cn.k7g.alloy.exception.AlloyContentDecodeException;
import cn.k7g.alloy.expose.AlloyContentHandler;
import cn.k7g.alloy.mold.BaseMold;
import cn.k7g.alloy.mold.MoldService;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.expression.spel.SpelEvaluationException;

import static org.junit.jupiter.api.Assertions.*;

class AlloyTest {
    private static AnnotationConfigApplicationContext context;
    private static GreetingMold mold;
    private static ExampleContentHandler handler;

    /**
     * Type-level settings. hiLength's trigger gives 8, the length of "Hi ALICE", and the
     * MIX_UNSAFE level lets the toUpperCase call through.
     */
    @MoldContent(value = "Hi #{#name.toUpperCase()}", trigger = "#{#_result.length()}",
        execLevel = MoldContent.Level.MIX_UNSAFE)
    public interface InterfaceLevelMold {
        @MoldContent
        String hi(String name);

        @MoldContent
        Integer hiLength(String name);

        /**
         * Overrides only the level, so the inherited template's toUpperCase call is refused.
         */
        @MoldContent(execLevel = MoldContent.Level.SAFE)
        String hiSafe(String name);

        /**
         * Carries no annotation, yet the test below expects it rendered with the interface's
         * template.
         */
        String hiPlain(String name);
    }

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext(ExampleApplication.class);
        mold = context.getBean(GreetingMold.class);
        handler = context.getBean(ExampleContentHandler.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @BeforeEach
    void logout() {
        // Without this reset, a test that logs in would change how later tests encode.
        handler.setLogin(false);
    }

    @Test
    void turnsOn() {
        assertArrayEquals(new String[] {"cn.k7g.alloy.example"},
            AlloyAutoConfigurationSelector.enableAlloy.getStringArray("moldBasePackages"));
        assertInstanceOf(MoldService.class, context.getBean("moldService"));
    }

    @Test
    void moldInterfaceIsBean() {
        assertNotNull(context.getBean(GreetingMold.class));
        // equals, hashCode and toString on a mold bean must give ordinary object results, and two
        // different mold interfaces must not be equal.
        assertEquals(mold, mold);
        assertNotEquals(mold, context.getBean(InterfaceLevelMold.class));
        assertEquals(mold.hashCode(), mold.hashCode());
        assertTrue(mold.toString().contains("@"));
    }

    @Test
    void rendersParameters() {
        assertEquals("Hello Alice", mold.hello("Alice"));
    }

    @Test
    void typedVariable() {
        // UpperVar turns Alice into ALICE before the template reads #upper.
        assertEquals("Hello ALICE", mold.helloUpper("Alice"));
    }

    @Test
    void execLevels() {
        // upperSafe keeps the DEFAULT level, which refuses the method call. max's T(...) runs only
        // at UNCONTROLLED, and 3 and 7 come back as the String "7".
        assertThrows(SpelEvaluationException.class, () -> mold.upperSafe("Alice"));
        assertEquals("ALICE", mold.upperMixUnsafe("Alice"));
        assertEquals("7", mold.max(3, 7));
    }

    @Test
    void trigger() {
        // The trigger runs on the rendered text, and "Hello Alice" has 11 characters.
        assertEquals(11, mold.helloLength("Alice"));
    }

    @Test
    void exceptionMessages() {
        Properties messages = (Properties) context.getBean(ExampleApplication.MESSAGES);
        // The value comes from example-messages.properties. The missing file: location does not
        // stop the context from starting.
        assertEquals("Order not found", messages.getProperty("order.notFound"));
    }

    @Test
    void hideContent() throws Exception {
        String text = handler.encodeObject(new Order(42L, "book"));
        // Encoded text may hold only letters, digits, underscore and hyphen, and it must decode
        // back to an equal record.
        assertTrue(text.matches("[A-Za-z0-9_-]+"));
        assertEquals(new Order(42L, "book"), handler.decodeObject(text, Order.class));
    }

    @Test
    void findHandler() throws Exception {
        AlloyContent alloyContent = Order.class.getDeclaredField("id").getAnnotation(AlloyContent.class);
        // The annotation's default bean name must resolve to the very handler the context
        // registered.
        assertSame(handler, AlloyContentHandler.newInstance(context.getBeanFactory(), alloyContent));
    }

    @Test
    void interfaceSettingsServeWhereTheMethodHasNone() {
        InterfaceLevelMold interfaceMold = context.getBean(InterfaceLevelMold.class);
        assertEquals("Hi ALICE", interfaceMold.hi("Alice"));
        assertEquals("Hi ALICE", interfaceMold.hiPlain("Alice"));
        assertEquals(8, interfaceMold.hiLength("Alice"));
        assertThrows(SpelEvaluationException.class, () -> interfaceMold.hiSafe("Alice"));
    }

    @Test
    void onlyUncontrolledReachesTypesAndConstructors() {
        MoldService moldService = context.getBean(MoldService.class);
        // The same type reference is tried at all three levels; only the full context evaluates
        // it, giving 1.
        BaseMold typeReference = new BaseMold().setContent("#{T(java.lang.Math).abs(-1)}");
        assertThrows(SpelEvaluationException.class, () -> moldService.createContent(typeReference));
        assertThrows(SpelEvaluationException.class, () -> moldService.createContentMixUnsafe(typeReference));
        assertThrows(SpelEvaluationException.class,
            () -> moldService.createContent(new BaseMold().setContent("#{new java.lang.StringBuilder()}")));
        assertEquals(1, moldService.createContentUncontrolled(typeReference));
    }

    @Test
    void loggedInUsesOwnerKeyAndStillDecodesAnonymousText() throws Exception {
        Order order = new Order(42L, "book");
        String anonymousText = handler.encodeObject(order);
        handler.setLogin(true);
        String ownerText = handler.encodeObject(order);
        assertEquals(order, handler.decodeObject(anonymousText, Order.class));
        handler.setLogin(false);
        assertThrows(AlloyContentDecodeException.class, () -> handler.decodeObject(ownerText, Order.class));
    }

    @Test
    void invalidTextAndLongKeysAreRefused() {
        assertThrows(AlloyContentDecodeException.class, () -> handler.decodeObject("not-valid", Order.class));
        // The test pins only two sizes: a 33-byte key is refused, and 20 bytes become 24.
        assertThrows(RuntimeException.class, () -> handler.safeKey(new byte[33]));
        assertEquals(24, handler.safeKey(new byte[20]).length);
    }
}
