// Stand-in for React Native's bridge package: React Native needs a device's JavaScript engine and
// native libraries, so this holds only the members the app calls.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

interface NativeModule {
  fun getName(): String
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) :
  NativeModule

class ReactApplicationContext(base: Context) : ContextWrapper(base)

/** Marks a method that JavaScript calls. */
annotation class ReactMethod

/** Implemented by the JavaScript side. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String)
}

/** Keeps what is put in it, read back with [toHashMap]. */
class WritableMap {
  private val values = HashMap<String, Any?>()

  fun putString(key: String, value: String) = values.put(key, value)

  fun putDouble(key: String, value: Double) = values.put(key, value)

  fun putNull(key: String) = values.put(key, null)

  fun toHashMap() = HashMap(values)
}

object Arguments {
  fun createMap() = WritableMap()
}
