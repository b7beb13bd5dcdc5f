/*
 * Spring calls selectImports while it processes a class annotated with
 * EnableAlloyAutoConfiguration. The method keeps that annotation's attributes and returns the
 * registrar and MoldService class names for import.
 */
package cn.k7g.alloy.autoconfiguration;

import cn.k7g.alloy.mold.MoldService;

import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;

public class AlloyAutoConfigurationSelector implements ImportSelector {
    /**
     * This field is static and rewritten on each selection, so readers see the attributes of the
     * last annotated class processed, and null before any.
     */
    public static AnnotationAttributes enableAlloy;

    @Override
    public String[] selectImports(AnnotationMetadata importingClassMetadata) {
        enableAlloy = AnnotationAttributes.fromMap(
            importingClassMetadata.getAnnotationAttributes(EnableAlloyAutoConfiguration.class.getName(), false));
        return new String[] {AlloyBeanDefinitionRegister.class.getName(), MoldService.class.getName()};
    }
}
