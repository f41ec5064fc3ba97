/*
 * Integer type code 1, which every standard gamepad button key carries.
 */
package com.ro.mapping.base.type;

public final class KeyType {
    public static final int ST_GAMEPAD_BUTTON_STANDARD = 1;
}
