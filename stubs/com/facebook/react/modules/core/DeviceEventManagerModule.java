// Stand-in for React Native's DeviceEventManagerModule: only its JS module, through which native
// code emits events to JS.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
