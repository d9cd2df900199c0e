/* Stand-in for React Native's Java bridge (the host that loads this module): only what this project calls. */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

public class ReactApplicationContext extends ContextWrapper {
    private volatile RCTNativeAppEventEmitter eventEmitter;

    public ReactApplicationContext(Context context) {
        super(context);
    }

    /** The host hands in its JavaScript side here; until then no JS instance is active. */
    public void setEventEmitter(RCTNativeAppEventEmitter eventEmitter) {
        this.eventEmitter = eventEmitter;
    }

    public boolean hasActiveCatalystInstance() {
        return eventEmitter != null;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(eventEmitter);
    }
}
