/*
 * A template variable exposing the wrapped string upper-cased, so Alice becomes ALICE. A null
 * value throws NullPointerException.
 */
package cn.k7g.alloy.example;

import cn.k7g.alloy.mold.var.AbsVar;

public class UpperVar extends AbsVar<String> {
    public UpperVar(String name, String value) {
        super(name, value);
    }

    @Override
    public Object getValue() {
        return value.toUpperCase();
    }
}
