// Stand-in for the React Native library react-native-video: it serves only JS, which does not run here,
// so the package adds no modules and no view managers.
package com.brentvatne.react;

import com.facebook.react.ReactPackage;

public class ReactVideoPackage implements ReactPackage {
}
