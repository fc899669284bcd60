/*
 * Registers a native module that has no methods of its own and is exposed to JavaScript under the
 * name SMSRetriever.
 */
package com.valnetra;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/** The JS module "SMSRetriever". */
public class SMSRetriever extends ReactContextBaseJavaModule {

    public SMSRetriever(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SMSRetriever";
    }
}
