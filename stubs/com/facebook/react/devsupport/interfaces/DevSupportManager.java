// Stand-in for React Native's DevSupportManager: only the reload that App asks for.
package com.facebook.react.devsupport.interfaces;

public interface DevSupportManager {
    void handleReloadJS();
}
