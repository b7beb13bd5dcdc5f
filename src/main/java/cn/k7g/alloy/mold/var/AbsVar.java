/*
 * The base for typed template variables: a fixed name plus a raw value that subclasses turn into
 * the exposed value in getValue.
 */
package cn.k7g.alloy.mold.var;

public abstract class AbsVar<T> {
    private final String name;
    protected final T value;

    public AbsVar(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public abstract Object getValue();
}
