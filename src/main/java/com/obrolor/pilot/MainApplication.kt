/*
 * Sets up the app's React Native host and forwards lifecycle events. reactHost is built lazily on
 * first access, from the autolinked package list with the licence clock package added explicitly.
 * onCreate sets the release level, loads React Native, then notifies Expo's lifecycle dispatcher.
 * Configuration changes are forwarded to that dispatcher after the platform handles them.
 */
package com.obrolor.pilot

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.obrolor.licensing.ObrolorLicenseClockPackage
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    val packages = PackageList(this).packages
    packages.add(ObrolorLicenseClockPackage())
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          // "stable" uppercased parses to STABLE, so the fallback runs only if the string names no
          // ReleaseLevel.
          ReleaseLevel.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
