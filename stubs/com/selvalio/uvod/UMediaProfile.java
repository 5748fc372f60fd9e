/* Stand-in for the player SDK (a native player, not rebuilt here): only the types this app uses. */
package com.selvalio.uvod;

import java.util.HashMap;
import java.util.Map;

/** The player's options, by name. */
public class UMediaProfile {
    private final Map<String, Integer> integers = new HashMap<>();

    public void setInteger(String key, int value) {
        integers.put(key, value);
    }

    public int getInteger(String key, int defaultValue) {
        Integer value = integers.get(key);
        return value == null ? defaultValue : value;
    }
}
