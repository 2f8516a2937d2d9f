/*
 * Lists only React Native's core package: each call returns a new MainReactPackage in a new
 * mutable list, and the constructor does not use the host it is given.
 */
package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The packages of the linked React Native libraries, as React Native's Gradle plugin generates
 * this class: React Native's core package.
 */
public class PackageList {

    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>(Arrays.<ReactPackage>asList(new MainReactPackage()));
    }
}
