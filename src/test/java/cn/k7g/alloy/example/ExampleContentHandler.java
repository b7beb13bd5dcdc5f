/*
 * A test handler with two fixed key strings. isLogin reports the flag set by setLogin, which the
 * tests flip to switch between anonymous and owner encoding.
 */
package cn.k7g.alloy.example;

import cn.k7g.alloy.expose.AlloyContentHandler;

import java.nio.charset.StandardCharsets;

public class ExampleContentHandler extends AlloyContentHandler {
    /**
     * A plain field on a singleton bean; AlloyTest resets it before every test.
     */
    private boolean login;

    public void setLogin(boolean login) {
        this.login = login;
    }

    @Override
    public byte[] anonymousOwnerKey() {
        return "anonymous".getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] ownerKey() {
        return "owner-of-the-content".getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public boolean isLogin() {
        return login;
    }
}
