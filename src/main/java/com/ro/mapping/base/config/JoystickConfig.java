/*
 * Joystick entry of a gamepad mapping, holding only InputConfig's shared fields.
 */
package com.ro.mapping.base.config;

public class JoystickConfig extends InputConfig {
    public JoystickConfig(String name, int type) {
        super(name, type);
    }
}
