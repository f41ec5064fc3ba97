package com.ro.mapping.sdk.config;

import com.ro.mapping.base.config.JoystickConfig;
import com.ro.mapping.base.config.KeyConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A gamepad mapping that ships with the SDK: its keys and joysticks, with a title and a
 * description per locale ("default", "zh", "zh_CN", ...).
 */
public class BuiltInGamepadConfig {
    public final String name;
    public final Map<String, String> titles = new HashMap<>();
    public final Map<String, String> descriptions = new HashMap<>();
    public final List<KeyConfig> keyConfigs = new ArrayList<>();
    public final List<JoystickConfig> joystickConfigs = new ArrayList<>();

    public BuiltInGamepadConfig(String name) {
        this.name = name;
    }

    protected void addTitleAndDescription(String locale, String title, String description) {
        titles.put(locale, title);
        descriptions.put(locale, description);
    }
}
