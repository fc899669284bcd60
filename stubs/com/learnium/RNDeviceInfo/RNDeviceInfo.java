// Stand-in for the React Native library react-native-device-info: it serves only JS, which does not run here,
// so the package adds no modules and no view managers.
package com.learnium.RNDeviceInfo;

import com.facebook.react.ReactPackage;

public class RNDeviceInfo implements ReactPackage {
}
