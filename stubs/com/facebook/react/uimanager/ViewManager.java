// Stand-in for React Native's ViewManager: a native view that JS lays out. No package here has one.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
