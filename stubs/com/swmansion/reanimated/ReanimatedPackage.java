// Stand-in for the React Native library react-native-reanimated: it serves only JS, which does not run here,
// so the package adds no modules and no view managers.
package com.swmansion.reanimated;

import com.facebook.react.ReactPackage;

public class ReanimatedPackage implements ReactPackage {
}
