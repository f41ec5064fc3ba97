/*
 * Builds a built-in gamepad profile: titles and descriptions in three locales, two joysticks, and
 * d-pad, shoulder, thumb and system buttons, each tied to a touch center. The overloaded
 * constructors first run the no-argument one through this(), then append extra buttons whose key
 * codes the caller supplies. Every entry goes through the two private helpers, which set fixed
 * radii, mark it hidden from the UI and append it to the inherited lists, so list order follows
 * call order.
 */
package com.ro.mapping.sdk.config;

import android.util.Log;
import android.view.KeyEvent;

import com.ro.mapping.base.config.JoystickConfig;
import com.ro.mapping.base.config.KeyConfig;
import com.ro.mapping.base.type.JoystickType;
import com.ro.mapping.base.type.KeyType;

public class StandardGamepadConfig extends BuiltInGamepadConfig {
    public StandardGamepadConfig() {
        super("gamepad");

        // Entries are keyed by "default", "zh" and "zh_CN".
        addTitleAndDescription("default", "Gamepad", "A standard handle that does not perform special conversion on events.");
        addTitleAndDescription("zh", "手柄", "一個標準手柄。\n不會對事件進行特殊轉換。");
        addTitleAndDescription("zh_CN", "手柄", "一个标准手柄。\n不会对事件进行特殊转换。");

        addJoystickConfig("LEFT_JOYSTICK", JoystickType.ST_GAMEPAD_LEFT_JOYSTICK, 15008000);
        addJoystickConfig("RIGHT_JOYSTICK", JoystickType.ST_GAMEPAD_RIGHT_JOYSTICK, 85008000);

        addKeyConfig("UP", KeyEvent.KEYCODE_DPAD_UP, 15003500);
        addKeyConfig("DOWN", KeyEvent.KEYCODE_DPAD_DOWN, 15005500);
        addKeyConfig("LEFT", KeyEvent.KEYCODE_DPAD_LEFT, 9004500);
        addKeyConfig("RIGHT", KeyEvent.KEYCODE_DPAD_RIGHT, 21004500);

        addKeyConfig("L1", KeyEvent.KEYCODE_BUTTON_L1, 9001350);
        addKeyConfig("L2", KeyEvent.KEYCODE_BUTTON_L2, 15001350);
        addKeyConfig("L3", KeyEvent.KEYCODE_BUTTON_THUMBL, 21001350);

        addKeyConfig("R1", KeyEvent.KEYCODE_BUTTON_R1, 79001350);
        addKeyConfig("R2", KeyEvent.KEYCODE_BUTTON_R2, 85001350);
        addKeyConfig("R3", KeyEvent.KEYCODE_BUTTON_THUMBR, 91001350);

        addKeyConfig("SELECT", KeyEvent.KEYCODE_BUTTON_SELECT, 44008750);
        addKeyConfig("START", KeyEvent.KEYCODE_BUTTON_START, 56008750);
        addKeyConfig("HOME", KeyEvent.KEYCODE_HOME, 44007200);
    }

    /**
     * The joystick type decides the input; no key code is set. Both joysticks use radius 1500.
     */
    private void addJoystickConfig(String name, int type, int touchCenter) {
        JoystickConfig inputConfig = new JoystickConfig(name, type);
        inputConfig.touchRadius = 1500;
        inputConfig.touchCenter = touchCenter;
        inputConfig.hideFromUi = true;
        joystickConfigs.add(inputConfig);
    }

    /**
     * Every button here has the type ST_GAMEPAD_BUTTON_STANDARD and radius 850; targetCode holds
     * the Android key code it maps to.
     */
    private void addKeyConfig(String name, int targetCode, int touchCenter) {
        final KeyConfig keyConfig = new KeyConfig(name, KeyType.ST_GAMEPAD_BUTTON_STANDARD);
        keyConfig.targetCode = targetCode;
        keyConfig.touchRadius = 850;
        keyConfig.touchCenter = touchCenter;
        keyConfig.hideFromUi = true;
        keyConfigs.add(keyConfig);
    }

    public StandardGamepadConfig(int m1KeyCode, int m2KeyCode, int switchMTKeyCode) {
        this();
        Log.i("yyyyb", "StandardGamepadConfig: " + switchMTKeyCode);
        // M1 and M2 share one touch center.
        addKeyConfig("M1", m1KeyCode, 92504000);
        addKeyConfig("M2", m2KeyCode, 92504000);
        addKeyConfig("BACK", switchMTKeyCode, 56007200);
    }

    public StandardGamepadConfig(int m1KeyCode, int m2KeyCode, int select, int start, int switchMTKeyCode, int home) {
        this();
        addKeyConfig("M1", m1KeyCode, 92504000);
        addKeyConfig("M2", m2KeyCode, 92504000);
        // this() has already added SELECT, START and HOME, so the list holds both those entries
        // and these, in that order. All six added here share one touch center.
        addKeyConfig("SELECT", select, 92504000);
        addKeyConfig("START", start, 92504000);
        addKeyConfig("HOME", home, 92504000);
        addKeyConfig("BACK", switchMTKeyCode, 92504000);
    }
}
