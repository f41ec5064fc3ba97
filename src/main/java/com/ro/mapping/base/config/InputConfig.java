package com.ro.mapping.base.config;

/**
 * What keys and joysticks share: a name, a type, the touch point that they map to and whether the
 * UI shows them.
 */
public abstract class InputConfig {
    public final String name;
    public final int type;
    public int touchCenter;
    public int touchRadius;
    public boolean hideFromUi;

    protected InputConfig(String name, int type) {
        this.name = name;
        this.type = type;
    }
}
