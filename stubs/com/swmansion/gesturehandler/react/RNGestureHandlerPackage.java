// Stand-in for the React Native library react-native-gesture-handler: it serves only JS, which does not run here,
// so the package adds no modules and no view managers.
package com.swmansion.gesturehandler.react;

import com.facebook.react.ReactPackage;

public class RNGestureHandlerPackage implements ReactPackage {
}
