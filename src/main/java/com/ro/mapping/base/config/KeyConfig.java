package com.ro.mapping.base.config;

public class KeyConfig extends InputConfig {
    /**
     * The KeyEvent code that the key sends.
     */
    public int targetCode;

    public KeyConfig(String name, int type) {
        super(name, type);
    }
}
