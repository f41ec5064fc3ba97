/*
 * Checks what StandardGamepadConfig holds: its name, its titles per locale and its zh_CN
 * description. It also checks the two joysticks and thirteen keys with their types, key codes,
 * touch points and UI flags. A third part covers the keys that the other constructors append after
 * the first thirteen. The touch and codes helpers turn each config into one string, so a whole
 * list is compared in one assertion.
 */
package com.ro.mapping.sdk.config

import android.view.KeyEvent
import com.ro.mapping.base.config.InputConfig
import com.ro.mapping.base.config.KeyConfig
import com.ro.mapping.base.type.JoystickType
import com.ro.mapping.base.type.KeyType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StandardGamepadConfigTest {
    /**
     * Joins the fields shared by keys and joysticks into one line, for example "LEFT_JOYSTICK 1
     * 15008000 1500 true" for the left joystick.
     */
    private fun InputConfig.touch() = "$name $type $touchCenter $touchRadius $hideFromUi"
    private fun List<KeyConfig>.codes() = map { "${it.name} ${it.targetCode} ${it.touchCenter}" }

    @Test
    fun holdsTheStandardJoysticksAndKeysWithTitlesPerLocale() {
        val config = StandardGamepadConfig()
        assertEquals("gamepad", config.name)
        assertEquals(listOf("Gamepad", "手柄", "手柄"), listOf("default", "zh", "zh_CN").map { config.titles[it] })
        assertEquals("一个标准手柄。\n不会对事件进行特殊转换。", config.descriptions["zh_CN"])
        assertEquals(listOf("LEFT_JOYSTICK ${JoystickType.ST_GAMEPAD_LEFT_JOYSTICK} 15008000 1500 true",
            "RIGHT_JOYSTICK ${JoystickType.ST_GAMEPAD_RIGHT_JOYSTICK} 85008000 1500 true"),
            config.joystickConfigs.map { it.touch() })
        assertEquals(listOf("UP", "DOWN", "LEFT", "RIGHT", "L1", "L2", "L3", "R1", "R2", "R3", "SELECT", "START", "HOME"),
            config.keyConfigs.map { it.name })
        // Slices out the first, seventh and last of the thirteen keys, which are UP, L3 and HOME.
        assertEquals(listOf("UP ${KeyEvent.KEYCODE_DPAD_UP} 15003500", "L3 ${KeyEvent.KEYCODE_BUTTON_THUMBL} 21001350",
            "HOME ${KeyEvent.KEYCODE_HOME} 44007200"), config.keyConfigs.slice(listOf(0, 6, 12)).codes())
        // Collapsing the list into a set proves that every key has the same type, a radius of 850
        // and is hidden from the UI.
        assertEquals(setOf("${KeyType.ST_GAMEPAD_BUTTON_STANDARD} 850 true"),
            config.keyConfigs.map { "${it.type} ${it.touchRadius} ${it.hideFromUi}" }.toSet())
    }

    @Test
    fun theOtherConstructorsAppendTheirKeys() {
        // drop(13) skips the standard keys, and the three-argument form adds M1, M2 and BACK with
        // the given codes in that order.
        assertEquals(listOf("M1 101 92504000", "M2 102 92504000", "BACK 103 56007200"),
            StandardGamepadConfig(101, 102, 103).keyConfigs.drop(13).codes())
        // With six codes the extra keys come as M1, M2, SELECT, START, HOME, BACK, where HOME
        // takes the sixth argument and BACK the fifth.
        assertEquals(listOf("M1 1", "M2 2", "SELECT 3", "START 4", "HOME 6", "BACK 5").map { "$it 92504000" },
            StandardGamepadConfig(1, 2, 3, 4, 5, 6).keyConfigs.drop(13).codes())
    }
}
