// Stand-in for React Native's com.facebook.react package: React Native needs a device's JavaScript
// engine and native libraries, so this holds only the members the app calls.
package com.facebook.react

import android.app.Application
import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import expo.modules.ExpoModulesPackage

interface ReactApplication {
  val reactHost: ReactHost
}

/** Keeps its context and packages; the JavaScript side reaches the native modules through it. */
class ReactHost(val context: Context, val packages: List<ReactPackage>)

interface ReactPackage {
  fun createNativeModules(context: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>>
}

/** The autolinked packages: Expo's. */
class PackageList(application: Application) {
  val packages: MutableList<ReactPackage> = mutableListOf(ExpoModulesPackage())
}

object ReactNativeApplicationEntryPoint {
  fun loadReactNative(context: Context) = Unit // no JavaScript engine to load here
}

open class ReactActivityDelegate(activity: ReactActivity, val mainComponentName: String)
