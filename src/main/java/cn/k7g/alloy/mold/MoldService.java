/*
 * Evaluates a BaseMold's content as a SpEL template with #{...} delimiters, at one of three
 * permission levels. All three go through create, which exposes the mold's variables by name.
 */
package cn.k7g.alloy.mold;

import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

@Component("moldService")
public class MoldService {
    private final ExpressionParser parser = new SpelExpressionParser();

    public Object createContent(BaseMold mold) {
        // Read-only data binding lets variables and property reads through, but method calls,
        // T(...) and constructors fail with SpelEvaluationException.
        return create(mold, SimpleEvaluationContext.forReadOnlyDataBinding().build());
    }

    public Object createContentMixUnsafe(BaseMold mold) {
        // Adds instance method calls such as #name.toUpperCase(), while T(...) still fails.
        return create(mold, SimpleEvaluationContext.forReadOnlyDataBinding().withInstanceMethods().build());
    }

    public Object createContentUncontrolled(BaseMold mold) {
        // A full context, so T(java.lang.Math) and constructors resolve.
        return create(mold, new StandardEvaluationContext());
    }

    private Object create(BaseMold mold, EvaluationContext context) {
        mold.getConstVars().forEach(context::setVariable);
        mold.getVars().forEach(var -> context.setVariable(var.getName(), var.getValue()));
        // A template that is one expression yields its raw value, such as Integer 1 for
        // #{T(java.lang.Math).abs(-1)}, while mixed text yields a String.
        return parser.parseExpression(mold.getContent(), new TemplateParserContext()).getValue(context);
    }
}
