/*
 * Translates Android key codes into the engine's key codes and queues the mapped ones on the
 * engine host. The code 5 marks a key with no mapping: dispatchKey leaves such keys unconsumed, so
 * Android handles them. The soft keys are mapped only while extendedKeys is set.
 */
package com.braletec.android.richmedia;

import android.view.KeyEvent;

public class KeyCodeMapper {
    public static boolean extendedKeys = false;
    /**
     * Digit, star and pound keys map to fixed codes 0x30 to 0x39, 0x2a and 0x23. The D-pad keys
     * map to 0 to 4.
     */
    private static int toKeyCode (int keyCode) {
        // Forward
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                return 0x30;
            case KeyEvent.KEYCODE_1:
                return 0x31;
            case KeyEvent.KEYCODE_2:
                return 0x32;
            case KeyEvent.KEYCODE_3:
                return 0x33;
            case KeyEvent.KEYCODE_4:
                return 0x34;
            case KeyEvent.KEYCODE_5:
                return 0x35;
            case KeyEvent.KEYCODE_6:
                return 0x36;
            case KeyEvent.KEYCODE_7:
                return 0x37;
            case KeyEvent.KEYCODE_8:
                return 0x38;
            case KeyEvent.KEYCODE_9:
                return 0x39;
            case KeyEvent.KEYCODE_STAR:
                return 0x2a;
            case KeyEvent.KEYCODE_POUND:
                return 0x23;
            case KeyEvent.KEYCODE_DPAD_UP:
                return 0;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 1;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 2;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 3;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return 4;
            // When extendedKeys is false, SOFT_RIGHT falls into the SOFT_LEFT case, fails the same
            // check and reaches the default, so both soft keys return 5. When it is true, they
            // return 8 and 7.
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                if (extendedKeys)
                    return 8;
            case KeyEvent.KEYCODE_SOFT_LEFT:
                if (extendedKeys)
                    return 7;
            default:
                return 5;
        }
    }

    public static boolean dispatchKey(int keyCode, boolean keyDown, RmeEngineHost engine) {
        // Forward
        int rmeKeyCode = toKeyCode(keyCode);
        // Example: KEYCODE_DPAD_CENTER maps to 4, which is queued, and the method returns true. An
        // unmapped key such as KEYCODE_BACK gives 5, is not queued, and the method returns false.
        if (rmeKeyCode != 5) {
            engine.queueKey(rmeKeyCode, keyDown);
            return true;
        }
        return false;
    }
}
