/*
 * Registers the licence module with React Native; MainApplication adds this package, and each call
 * builds a new module for the context it is given.
 */
package com.obrolor.licensing

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Exposes ObrolorLicenseClock to React Native and registers no views.
 */
class ObrolorLicenseClockPackage : ReactPackage {
  override fun createNativeModules(
    context: ReactApplicationContext
  ): List<NativeModule> = listOf(ObrolorLicenseClock(context))

  override fun createViewManagers(
    context: ReactApplicationContext
  ): List<ViewManager<*, *>> = emptyList()
}
