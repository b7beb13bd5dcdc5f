/*
 * Holds a template and the variables it is evaluated with. MoldService copies the constant
 * variables first, then the typed ones, into an evaluation context. The getters return the live
 * collections, not copies.
 */
package cn.k7g.alloy.mold;

import cn.k7g.alloy.mold.var.AbsVar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BaseMold {
    private String content;
    /**
     * Insertion-ordered: adding an existing name replaces its value but keeps its first position.
     */
    private final Map<String, Serializable> constVars = new LinkedHashMap<>();
    /**
     * Duplicates are kept. Because these vars are set after constVars, a var sharing a name with a
     * constant wins, and so does a later var with the same name.
     */
    private final List<AbsVar<?>> vars = new ArrayList<>();

    public BaseMold setContent(String content) {
        this.content = content;
        return this;
    }

    public BaseMold addConstVar(String name, Serializable value) {
        constVars.put(name, value);
        return this;
    }

    public void addVar(AbsVar<?> var) {
        vars.add(var);
    }

    public String getContent() {
        return content;
    }

    public Map<String, Serializable> getConstVars() {
        return constVars;
    }

    public List<AbsVar<?>> getVars() {
        return vars;
    }
}
