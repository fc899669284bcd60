// Stand-in for React Native's MainReactPackage. React Native's own modules serve only JS, which
// doesn't run here, so it adds no modules and no view managers.
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;

public class MainReactPackage implements ReactPackage {
}
