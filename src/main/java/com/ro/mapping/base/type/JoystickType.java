/*
 * Integer type codes 1 and 2 for the left and right gamepad joysticks.
 */
package com.ro.mapping.base.type;

public final class JoystickType {
    public static final int ST_GAMEPAD_LEFT_JOYSTICK = 1;
    public static final int ST_GAMEPAD_RIGHT_JOYSTICK = 2;
}
