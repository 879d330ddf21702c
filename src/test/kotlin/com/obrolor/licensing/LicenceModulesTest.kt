/*
 * Tests the two licensing modules the way the app's JavaScript calls them: ObrolorLicenseClock
 * (identity, signProof, verifyToken, sample) and ObrolorLicenceNative (getOrCreateDeviceIdentity,
 * signChallenge), both reached through JavaScriptSide. A promise rejection comes back as a
 * Rejection, and the rejection helper reads its code. Signatures are checked against the public
 * key that identity reports. Tokens are signed with one 3072-bit key pair that the companion
 * object makes once and all tests share.
 */
package com.obrolor.licensing

import android.provider.Settings
import com.obrolor.pilot.JavaScriptSide
import com.obrolor.pilot.MainApplication
import com.obrolor.pilot.Rejection
import com.obrolor.pilot.signedToken
import devicekeystore.AndroidKeyStoreProvider
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class LicenceModulesTest {
  init {
    AndroidKeyStoreProvider.install()
  }

  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val js = JavaScriptSide(app.reactHost)
  private val type = "obrolor-license+jws"
  private val header = """{"alg":"RS256","kid":"k1","typ":"$type"}"""

  private fun clock(function: String, vararg args: Any?) = js.call("ObrolorLicenseClock", function, *args)

  /**
   * Gives the code of the Rejection that the call throws; the test fails if the call returns
   * normally or throws anything else.
   */
  private fun rejection(call: () -> Any?) = assertThrows(Rejection::class.java) { call() }.code

  private fun identity() = clock("identity") as Map<*, *>

  private fun sample() = clock("sample") as Map<*, *>

  /** Whether [signature] verifies with the identity's public key over [message]. */
  private fun verifies(signature: Any?, message: String): Boolean {
    // identity gives the public key as standard Base64 of its X.509 SubjectPublicKeyInfo encoding,
    // so it is decoded with X509EncodedKeySpec.
    val key = KeyFactory.getInstance("RSA")
      .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(identity()["publicKey"] as String)))
    return Signature.getInstance("SHA256withRSA").apply { initVerify(key); update(message.toByteArray()) }
      .verify(Base64.getDecoder().decode(signature as String))
  }

  /**
   * verifyToken takes the token, the signer's Base64 public key, the expected kid and the expected
   * typ. The defaults match the shared signer and the header field, so a call with only a token
   * should succeed.
   */
  private fun verify(token: String, publicKey: String = signerKey, tokenType: String = type) =
    clock("verifyToken", token, publicKey, "k1", tokenType)

  private fun token(header: String = this.header, payload: String = """{"sub":"a"}""") =
    signedToken(signer.private, header, payload)

  @Test
  fun identityIsStableAndHashesItsPublicKey() {
    val first = identity()
    assertEquals(first, identity())
    // deviceKeyHash must be the lowercase hex SHA-256 of the encoded public key bytes. That is 32
    // bytes, so 64 characters.
    val digest = MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(first["publicKey"] as String))
    assertEquals(digest.joinToString("") { "%02x".format(it) }, first["deviceKeyHash"])
  }

  @Test
  fun identityFailsWithoutTheKeystore() {
    java.security.Security.removeProvider("AndroidKeyStore")
    assertEquals("IDENTITY_UNAVAILABLE", rejection { identity() })
  }

  @Test
  fun signProofSignsOnlyPrefixedMessagesUpTo2048Characters() {
    // The prefix is 18 characters, so padding with 'x' gives a message of exactly 2048 characters,
    // which is accepted. One more character makes 2049, which is refused, so the limit is
    // inclusive.
    val message = "obrolor-device-v1\n".padEnd(2048, 'x')
    assertTrue(verifies(clock("signProof", message), message))
    assertEquals("PROOF_FAILED", rejection { clock("signProof", message + "x") })
    assertEquals("PROOF_FAILED", rejection { clock("signProof", "proof without the prefix") })
  }

  @Test
  fun verifyTokenReturnsThePayloadOfAValidToken() {
    assertEquals("""{"sub":"a"}""", verify(token()))
  }

  @Test
  fun verifyTokenRefusesHeadersOtherThanTheCallers() {
    // Each header differs from the expected one in a single way: an extra member, alg RS512, kid
    // k2, or another typ. The header is passed as the assertion message, so a failure names it.
    listOf(
      """{"alg":"RS256","kid":"k1","typ":"$type","x":1}""",
      """{"alg":"RS512","kid":"k1","typ":"$type"}""",
      """{"alg":"RS256","kid":"k2","typ":"$type"}""",
      """{"alg":"RS256","kid":"k1","typ":"obrolor-time+jws"}""",
    ).forEach { assertEquals(it, "INVALID_LICENCE", rejection { verify(token(header = it)) }) }
    // typ "jwt" is refused even when the caller asks for exactly that type.
    assertEquals("INVALID_LICENCE", rejection { verify(token(header = """{"alg":"RS256","kid":"k1","typ":"jwt"}"""), tokenType = "jwt") })
  }

  @Test
  fun verifyTokenRefusesBadSignaturesWeakKeysAndOversizedInput() {
    // Joins the header and payload of a "b" token with the signature of an "a" token, so only the
    // signature check can reject it.
    val tampered = token(payload = """{"sub":"b"}""").substringBeforeLast('.') + "." + token().substringAfterLast('.')
    assertEquals("INVALID_LICENCE", rejection { verify(tampered) })
    // This token is correctly signed and the matching key is passed, yet it is refused. That shows
    // a 2048-bit key is too small, while the 3072-bit shared signer passes.
    val weak = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val weakToken = signedToken(weak.private, header, "{}")
    assertEquals("INVALID_LICENCE", rejection { verify(weakToken, Base64.getEncoder().encodeToString(weak.public.encoded)) })
    assertEquals("INVALID_LICENCE", rejection { verify(token(payload = """{"sub":"${"a".repeat(6200)}"}""")) })
    // The newline padding leaves the key's Base64 intact but makes the key string 2049 characters
    // long, which is refused.
    assertEquals("INVALID_LICENCE", rejection { verify(token(), signerKey.padEnd(2049, '\n')) })
  }

  @Test
  fun sampleGivesTheBootCountOnlyWhenSetAndNotNegativeAndGnssTimeOnlyWhenAvailable() {
    // BOOT_COUNT starts unset under Robolectric, so bootId is null. A negative count also gives
    // null, and 7 gives the string "7".
    assertNull(sample()["bootId"])
    Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, -1)
    assertNull(sample()["bootId"])
    Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 7)
    assertTrue(sample().let { it["bootId"] == "7" && it["elapsedMs"] is Double && it["gnssTime"] is Double })
    ShadowSystemClock.setGnssTimeAvailable(false)
    // When GNSS time is unavailable, the key stays in the map with a null value rather than being
    // left out.
    assertTrue(sample().let { it.containsKey("gnssTime") && it["gnssTime"] == null })
  }

  @Test
  fun bothModulesShareOneIdentity() {
    val native = js.call("ObrolorLicenceNative", "getOrCreateDeviceIdentity") as Map<*, *>
    // Only the values are compared, as sets, so the two modules may use different key names.
    assertEquals(identity().values.toSet(), native.values.toSet())
  }

  @Test
  fun signChallengeSignsOnlyALowercaseHexId() {
    // 64 lowercase hex characters. The signed message is this id after the same prefix that
    // signProof requires.
    val id = "0123456789abcdef".repeat(4)
    assertTrue(verifies(js.call("ObrolorLicenceNative", "signChallenge", id), "obrolor-device-v1\n$id"))
    listOf(id.uppercase(), " $id", "$id\n").forEach {
      assertThrows(IllegalArgumentException::class.java) { js.call("ObrolorLicenceNative", "signChallenge", it) }
    }
  }

  companion object {
    /**
     * Made once per class load and shared by every test, so key generation does not run per test.
     */
    private val signer = KeyPairGenerator.getInstance("RSA").apply { initialize(3072) }.generateKeyPair()
    private val signerKey = Base64.getEncoder().encodeToString(signer.public.encoded)
  }
}
