// Stand-in for Expo's splash screen, which needs a device's JavaScript engine to hide it.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) = Unit // nothing to show until JavaScript loads
}
