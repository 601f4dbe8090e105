package com.actions.voicebletest.ble.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the upper-case hex of a control notification to a key name.
 */
public class KeyMapping {

    private Map<String, String> keyMap = new HashMap<>();

    public KeyMapping() {
        // The remote announces its voice: push-to-talk pressed.
        keyMap.put("0E0200", "REMOTE_KEY_VOICE_COMMAND3");
        // Voice download finished: push-to-talk released.
        keyMap.put("CCCC00", "REMOTE_KEY_VOICE_COMMAND_END");
    }

    /**
     * Returns the key name, or null when the hex is not a key.
     */
    public String getKeyValue(String hex) {
        return keyMap.get(hex);
    }
}
