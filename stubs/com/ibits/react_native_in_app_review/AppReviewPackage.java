// Stand-in for the React Native library react-native-in-app-review: it serves only JS, which does not run here,
// so the package adds no modules and no view managers.
package com.ibits.react_native_in_app_review;

import com.facebook.react.ReactPackage;

public class AppReviewPackage implements ReactPackage {
}
