/* Stand-in for React Native's Java bridge (the host that loads this module): only what this project calls. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** Makes plain Java arrays and maps that keep their entries in order and print as a list and a map. */
public class Arguments {
    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    static class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
        @Override
        public void pushMap(WritableMap map) {
            add(map);
        }
    }

    static class JavaOnlyMap extends LinkedHashMap<String, Object> implements WritableMap {
        @Override
        public void putDouble(String key, double value) {
            put(key, value);
        }
    }
}
