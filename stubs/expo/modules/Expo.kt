// Stand-in for Expo's expo.modules package: Expo needs a device's JavaScript engine and native
// libraries, so this holds only the members the app calls.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import expo.modules.kotlin.modules.Module
import org.json.JSONObject

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) = Unit // no lifecycle listeners without JavaScript

  fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>) = ReactHost(context, packageList)
}

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName)

/** Creates the modules that each expo-module.config.json on the class path names for android. */
class ExpoModulesPackage : ReactPackage {
  val modules: List<Module> by lazy {
    javaClass.classLoader.getResources("expo-module.config.json").toList().flatMap { config ->
      val names = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
      (0 until names.length()).map { Class.forName(names.getString(it)).getConstructor().newInstance() as Module }
    }
  }

  override fun createNativeModules(context: ReactApplicationContext) = emptyList<NativeModule>()

  override fun createViewManagers(context: ReactApplicationContext) = emptyList<ViewManager<*, *>>()
}
