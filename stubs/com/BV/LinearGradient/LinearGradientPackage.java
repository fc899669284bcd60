// Stand-in for the React Native library react-native-linear-gradient: it serves only JS, which does not run here,
// so the package adds no modules and no view managers.
package com.BV.LinearGradient;

import com.facebook.react.ReactPackage;

public class LinearGradientPackage implements ReactPackage {
}
