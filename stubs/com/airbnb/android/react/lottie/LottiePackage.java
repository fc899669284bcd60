// Stand-in for the React Native library lottie-react-native: it serves only JS, which does not run here,
// so the package adds no modules and no view managers.
package com.airbnb.android.react.lottie;

import com.facebook.react.ReactPackage;

public class LottiePackage implements ReactPackage {
}
