/*
 * Checks the app's wiring under Robolectric: the release level and packages that MainApplication
 * gives its React host, the secure window, wrapped delegate and splash theme of MainActivity, and
 * how back at the root behaves on either side of API 30.
 */
package com.obrolor.pilot

import android.content.res.Configuration
import android.os.Build
import android.view.WindowManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.obrolor.licensing.ObrolorLicenseClockPackage
import expo.modules.ExpoModulesPackage
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication

  @Test
  fun startBuildsTheHostFromTheAutolinkedPackagesAndTheLicensingPackage() {
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    val packages = app.reactHost.packages
    assertTrue(packages[0] is ExpoModulesPackage)
    // single fails if the licensing package is missing or present more than once.
    val licensing = packages.single { it is ObrolorLicenseClockPackage }
    val context = ReactApplicationContext(app)
    // The licensing package must expose exactly one module, ObrolorLicenseClock, and no view
    // managers.
    assertEquals(listOf("ObrolorLicenseClock"), licensing.createNativeModules(context).map { it.getName() })
    assertTrue(licensing.createViewManagers(context).isEmpty())
    // Nothing is asserted here; the test only shows that a configuration change reaches the
    // application without throwing.
    app.onConfigurationChanged(Configuration(app.resources.configuration))
  }

  @Test
  fun mainScreenIsSecureAndWrapsTheMainComponent() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    // The cast fails if the activity's delegate is not wrapped in Expo's wrapper.
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertTrue(wrapper.delegate is DefaultReactActivityDelegate)
    assertEquals("main", wrapper.mainComponentName)
    assertEquals(R.style.Theme_App_SplashScreen, activity.packageManager.getActivityInfo(activity.componentName, 0).theme)
  }

  @Test
  fun backAtTheRootMovesTheTaskBackUpToApi30() {
    // Pretends the device runs API 30. The finally block sets it back to 35 even if the assertion
    // fails, so later tests don't run as API 30.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    try {
      val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      activity.onBackPressed()
      // Up to API 30, back at the root is expected to move the task back rather than finish the
      // activity.
      assertFalse(activity.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
  }

  @Test
  fun backOnNewerVersionsFinishes() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
