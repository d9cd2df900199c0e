/* Stand-in for React Native's Java bridge (the host that loads this module): only what this project calls. */
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
