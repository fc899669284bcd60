// Stand-in for the React Native library @react-native-async-storage/async-storage: it serves only JS, which does not run here,
// so the package adds no modules and no view managers.
package com.reactnativecommunity.asyncstorage;

import com.facebook.react.ReactPackage;

public class AsyncStoragePackage implements ReactPackage {
}
