/*
 * Launches MainActivity under Robolectric, prints how the app and its host are set up, then calls
 * each licensing function through JavaScriptSide and prints what comes back. Nothing is asserted;
 * a run shows the working path and the refusals side by side. One valid token and one tampered
 * token come from a fresh 3072-bit signer.
 */
package com.obrolor.pilot

import android.view.WindowManager.LayoutParams.FLAG_SECURE
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import devicekeystore.AndroidKeyStoreProvider
import java.security.KeyPairGenerator
import java.util.Base64
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The README's example: launches the app under Robolectric and plays its JavaScript side. */
@RunWith(RobolectricTestRunner::class)
class LaunchExample {
  @Test
  fun launch() {
    AndroidKeyStoreProvider.install()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val app = activity.application as MainApplication
    println("application: ${app.javaClass.name}, release level ${DefaultNewArchitectureEntryPoint.releaseLevel}")
    println("host packages: ${app.reactHost.packages.map { it.javaClass.name }}")
    println("activity: ${activity.javaClass.name}, component ${activity.reactActivityDelegate.mainComponentName}, " +
      "FLAG_SECURE ${activity.window.attributes.flags and FLAG_SECURE != 0}")

    val js = JavaScriptSide(app.reactHost)
    val signer = KeyPairGenerator.getInstance("RSA").apply { initialize(3072) }.generateKeyPair()
    val publicKey = Base64.getEncoder().encodeToString(signer.public.encoded)
    // kid "server-1" must equal the kid passed to verifyToken below, or even the valid token is
    // refused.
    val header = """{"alg":"RS256","kid":"server-1","typ":"obrolor-license+jws"}"""
    val token = signedToken(signer.private, header, """{"sub":"example","plan":"pro"}""")
    val other = signedToken(signer.private, header, """{"sub":"example","plan":"max"}""")
    // Pairs the "max" header and payload with the "pro" token's signature, so verifyToken should
    // refuse it.
    val tampered = other.substringBeforeLast('.') + "." + token.substringAfterLast('.')
    val challenge = "0123456789abcdef".repeat(4)
    // Splits "Module.function" at the dot. A failing call prints instead of ending the run: a
    // Rejection shows its code, and any other exception shows its toString.
    fun show(call: String, vararg args: Any?) {
      val (module, function) = call.split('.')
      val result = try { js.call(module, function, *args) } catch (e: Exception) { "rejected: ${(e as? Rejection)?.code ?: e}" }
      println("$call -> $result")
    }
    show("ObrolorLicenseClock.identity")
    show("ObrolorLicenseClock.signProof", "obrolor-device-v1\nexample")
    show("ObrolorLicenseClock.signProof", "example without the prefix")
    show("ObrolorLicenseClock.verifyToken", token, publicKey, "server-1", "obrolor-license+jws")
    show("ObrolorLicenseClock.verifyToken", tampered, publicKey, "server-1", "obrolor-license+jws")
    show("ObrolorLicenseClock.sample")
    show("ObrolorLicenceNative.getOrCreateDeviceIdentity")
    show("ObrolorLicenceNative.signChallenge", challenge)
    // An uppercase id is refused, as in LicenceModulesTest, so this line prints the exception.
    show("ObrolorLicenceNative.signChallenge", challenge.uppercase())
  }
}
