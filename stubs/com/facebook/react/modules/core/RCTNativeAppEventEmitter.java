/* Stand-in for React Native's Java bridge (the host that loads this module): only what this project calls. */
package com.facebook.react.modules.core;

public interface RCTNativeAppEventEmitter {
    void emit(String eventName, Object data);
}
