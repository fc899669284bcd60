// Stand-in for the React Native library @react-native-community/datetimepicker: it serves only JS, which does not run here,
// so the package adds no modules and no view managers.
package com.reactcommunity.rndatetimepicker;

import com.facebook.react.ReactPackage;

public class RNDateTimePickerPackage implements ReactPackage {
}
