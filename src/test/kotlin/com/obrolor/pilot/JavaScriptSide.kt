package com.obrolor.pilot

import com.facebook.react.ReactHost
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import expo.modules.ExpoModulesPackage
import java.security.PrivateKey
import java.security.Signature
import java.util.Base64

/** A promise's rejection, as JavaScript sees it. */
class Rejection(val code: String) : Exception(code)

/** Plays the app's JavaScript: reaches the native modules by name through the app's host. */
class JavaScriptSide(host: ReactHost) {
  private val context = ReactApplicationContext(host.context)
  private val nativeModules = host.packages.flatMap { it.createNativeModules(context) }.associateBy { it.getName() }
  private val expoModules =
    host.packages.filterIsInstance<ExpoModulesPackage>().flatMap { it.modules }.map { it.definition() }.associateBy { it.name }

  /** Returns what the call resolves with; throws [Rejection], or what an Expo function throws. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    expoModules[module]?.let { return it.call(function, *args) }
    val target = nativeModules.getValue(module)
    var result: Result<Any?>? = null
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        result = Result.success((value as? WritableMap)?.toHashMap() ?: value)
      }

      override fun reject(code: String, message: String) {
        result = Result.failure(Rejection(code))
      }
    }
    target.javaClass.methods.single { it.name == function && it.isAnnotationPresent(ReactMethod::class.java) }
      .invoke(target, *args, promise)
    return result!!.getOrThrow()
  }
}

/** A compact RS256 JWS, signed as a licence server signs one. */
fun signedToken(key: PrivateKey, header: String, payload: String): String {
  val encoder = Base64.getUrlEncoder().withoutPadding()
  val body = encoder.encodeToString(header.toByteArray()) + "." + encoder.encodeToString(payload.toByteArray())
  val signature = Signature.getInstance("SHA256withRSA").apply { initSign(key); update(body.toByteArray()) }
  return body + "." + encoder.encodeToString(signature.sign())
}
