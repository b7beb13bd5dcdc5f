/*
 * Registers beans while the context imports the enabling configuration. It scans the configured
 * packages for types annotated with MoldContent and registers a MoldContentFactoryBean for each
 * one, and it also registers a Properties bean loaded from the listed resources. Each factory bean
 * yields a proxy of its scanned type. A call on that proxy merges the method-level and type-level
 * MoldContent settings and builds a BaseMold from the arguments. It renders that mold through the
 * "moldService" bean at the chosen execution level, optionally runs a trigger template with the
 * rendered text bound as "_result", and maps the outcome onto the method's return type.
 */
package cn.k7g.alloy.autoconfiguration;

import cn.k7g.alloy.annotation.MoldContent;
import cn.k7g.alloy.annotation.MoldParam;
import cn.k7g.alloy.mold.BaseMold;
import cn.k7g.alloy.mold.MoldService;
import cn.k7g.alloy.mold.var.AbsVar;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Parameter;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanNameGenerator;
import org.springframework.cglib.proxy.Proxy;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ObjectUtils;
import org.springframework.util.ResourceUtils;
import org.springframework.util.StringUtils;

public class AlloyBeanDefinitionRegister implements ImportBeanDefinitionRegistrar {
    private static final Logger log = LoggerFactory.getLogger(AlloyBeanDefinitionRegister.class);

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry,
                                        BeanNameGenerator importBeanNameGenerator) {
        // Passing false for classValuesAsString keeps class-valued attributes as Class objects
        // rather than converting them to class-name strings.
        AnnotationAttributes enableAlloy = AnnotationAttributes.fromMap(
            importingClassMetadata.getAnnotationAttributes(EnableAlloyAutoConfiguration.class.getName(), false));
        try {
            String[] moldBasePackages = AlloyAutoConfigurationSelector.enableAlloy.getStringArray("moldBasePackages");
            // A null or empty package list skips scanning entirely, so no proxy beans are
            // registered.
            if (moldBasePackages != null && moldBasePackages.length > 0) {
                scanMoldContent(registry, importBeanNameGenerator, moldBasePackages);
            }
        } catch (ClassNotFoundException | BeanDefinitionStoreException e) {
            // A scanned class that cannot be loaded or a definition the registry rejects becomes
            // unchecked and aborts context startup.
            throw new RuntimeException(e);
        }

        Properties properties = new Properties();
        String[] enhanceExceptionMessageProperties = enableAlloy.getStringArray("enhanceExceptionMessageProperties");
        // Every entry is resolved through ResourceUtils.getURL and loaded into the same
        // Properties, so a key in a later file overwrites the same key from an earlier one. A
        // resource that fails to open or parse is logged at debug level and skipped.
        for (String enhanceExceptionMessageProperty : enhanceExceptionMessageProperties) {
            try (InputStream inputStream = ResourceUtils.getURL(enhanceExceptionMessageProperty).openStream()) {
                properties.load(inputStream);
            } catch (Exception e) {
                log.debug("加载文件错误", e);
            }
        }
        // The supplier hands back the instance already filled above instead of creating a new
        // Properties.
        BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder.genericBeanDefinition(Properties.class, () -> properties);

        registry.registerBeanDefinition("cn.k7g.alloy.ioc.processor.EnhanceExceptionResponse.EXCEPTION_MESSAGES_PROPERTIES",
            beanDefinitionBuilder.getRawBeanDefinition());
    }

    private void scanMoldContent(BeanDefinitionRegistry registry,
                                 BeanNameGenerator importBeanNameGenerator,
                                 String[] moldBasePackages) throws ClassNotFoundException {
        // By default the scanner only accepts concrete, independent classes. Returning true here
        // also lets interfaces and abstract types through, which the proxy in getObject needs.
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(registry) {

            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                return true;
            }
        };
        // Dropping the default filters means plain @Component classes are ignored and only
        // MoldContent-annotated types match.
        scanner.resetFilters(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(MoldContent.class));

        for (String basePackage : moldBasePackages) {
            Set<BeanDefinition> candidateComponents = scanner.findCandidateComponents(basePackage);
            for (BeanDefinition beanDefinition : candidateComponents) {
                // The scanned type is not registered itself; the context instead holds a factory
                // bean whose product is the proxy.
                BeanDefinitionBuilder factoryBeanDefinitionBuilder =
                    BeanDefinitionBuilder.genericBeanDefinition(MoldContentFactoryBean.class);
                // Loading the class here is where ClassNotFoundException can arise, and it is
                // rethrown as unchecked by the caller.
                factoryBeanDefinitionBuilder.addPropertyValue("beanCls",
                    Class.forName(beanDefinition.getBeanClassName()));
                // A bean named exactly "moldService" must exist when the proxy bean is created.
                factoryBeanDefinitionBuilder.addPropertyReference("moldService", "moldService");
                BeanDefinition factoryBeanDefinition = factoryBeanDefinitionBuilder.getBeanDefinition();
                // The bean name is generated from the scanned type's definition, not from the
                // factory class, so each proxy gets its own name.
                registry.registerBeanDefinition(importBeanNameGenerator.generateBeanName(beanDefinition, registry),
                    factoryBeanDefinition);
            }
        }
    }

    /**
     * Spring fills both fields through the setters from the property values set in scanMoldContent
     * before getObject runs.
     */
    public static class MoldContentFactoryBean<T> implements FactoryBean<T> {
        private Class<T> beanCls;
        private MoldService moldService;

        public void setBeanCls(Class<T> beanCls) {
            this.beanCls = beanCls;
        }

        public void setMoldService(MoldService moldService) {
            this.moldService = moldService;
        }

        @Override
        public T getObject() throws Exception {
            // Each call builds a fresh proxy. FactoryBean's default isSingleton is true, so Spring
            // normally calls this once and caches the result.
            return (T)Proxy.newProxyInstance(MoldContentFactoryBean.class.getClassLoader(),
                new Class[] {beanCls},
                (target, method, args) -> {
                    // Object's methods are answered by identity so that equals, hashCode and
                    // toString never reach template rendering; the default branch covers toString.
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (method.getName()) {
                            case "equals" -> target == args[0];
                            case "hashCode" -> System.identityHashCode(target);
                            default -> ObjectUtils.identityToString(target);
                        };
                    }
                    // The type-level annotation is present because the scan filtered on it. A
                    // method-level annotation, when present, overrides it field by field.
                    MoldContent objectMoldContent = beanCls.getAnnotation(MoldContent.class);
                    MoldContent methodMoldContent = Optional.ofNullable(method.getAnnotation(MoldContent.class))
                        .orElse(objectMoldContent);
                    Predicate<MoldContent.Level> notEqualsDefault = o -> o != MoldContent.Level.DEFAULT;
                    // The level is resolved as method, then type, then SAFE, with DEFAULT skipped
                    // at each step. For example, method DEFAULT and type MIX_UNSAFE gives
                    // MIX_UNSAFE, and both DEFAULT gives SAFE.
                    MoldContent.Level execLevel = Optional.of(methodMoldContent.execLevel()).filter(notEqualsDefault)
                        .orElseGet(() -> Optional.of(objectMoldContent.execLevel()).filter(notEqualsDefault)
                            .orElse(MoldContent.Level.SAFE));
                    // A blank method value falls back to the type value, which may itself be
                    // blank; the trigger below follows the same rule.
                    String value = Optional.of(methodMoldContent.value()).filter(StringUtils::hasText)
                        .orElse(objectMoldContent.value());
                    String trigger = Optional.of(methodMoldContent.trigger()).filter(StringUtils::hasText)
                        .orElse(objectMoldContent.trigger());

                    BaseMold baseMold = new BaseMold().setContent(value);
                    // Parameters without MoldParam become constant vars under their reflected
                    // name, and their argument must be Serializable or the cast throws. Annotated
                    // parameters need param.var() to declare a public constructor taking exactly
                    // (String, declared parameter type), otherwise getConstructor throws
                    // NoSuchMethodException.
                    for (int i = 0; i < method.getParameterAnnotations().length; i++) {
                        Parameter parameter = method.getParameters()[i];
                        MoldParam param = findAnno(method.getParameterAnnotations()[i], MoldParam.class);
                        if (param == null) {
                            baseMold.addConstVar(parameter.getName(), (Serializable)args[i]);
                        } else {
                            Constructor<? extends AbsVar> constructor =
                                param.var().getConstructor(String.class, parameter.getType());
                            baseMold.addVar(constructor.newInstance(param.name(), args[i]));
                        }
                    }

                    String msg;
                    // DEFAULT has already been replaced above, so the default branch is only
                    // reached by a level this switch does not list.
                    switch (execLevel) {
                        case SAFE:
                            msg = moldService.createContent(baseMold).toString();
                            break;
                        case MIX_UNSAFE:
                            msg = moldService.createContentMixUnsafe(baseMold).toString();
                            break;
                        case UNCONTROLLED:
                            msg = moldService.createContentUncontrolled(baseMold).toString();
                            break;
                        default:
                            throw new RuntimeException("未知的执行方式");
                    }

                    Object triggerRet = null;
                    // The trigger is always rendered through the uncontrolled path, whatever
                    // execLevel was chosen, and it sees the rendered message as "_result".
                    if (StringUtils.hasText(trigger)) {
                        BaseMold triggerMold = new BaseMold().setContent(trigger).addConstVar("_result", msg);
                        triggerRet = moldService.createContentUncontrolled(triggerMold);
                    }

                    // For a void method the call returns null after both templates have still been
                    // rendered.
                    if (method.getReturnType() == void.class) {
                        return null;
                    }
                    // The trigger result is used only when its runtime class equals the declared
                    // return type exactly, so a subclass or boxed-versus-primitive mismatch falls
                    // through to the checks below.
                    if (triggerRet != null && triggerRet.getClass() == method.getReturnType()) {
                        return triggerRet;
                    }
                    // If the method returns String, the rendered message is returned; any other
                    // return type gets null.
                    if (method.getReturnType() == String.class) {
                        return msg;
                    }
                    return null;
                });
        }

        /**
         * The annotation type must match exactly, not as a subtype; the first match is returned,
         * or null if there is none.
         */
        public <A> A findAnno(Annotation[] arr, Class<A> find) {
            for (Annotation annotation : arr) {
                if (annotation.annotationType() == find) {
                    return (A)annotation;
                }
            }
            return null;
        }

        /**
         * Reporting beanCls lets type-based injection find the proxy before it is created. It is
         * null until setBeanCls runs.
         */
        @Override
        public Class<?> getObjectType() {
            return beanCls;
        }
    }
}
