/*
 * Provides the native side of licence checks to React Native. It keeps a per-device RSA key pair
 * in the Android keystore, signs proof messages that carry a fixed prefix, verifies compact RS256
 * JWS tokens against a public key the caller supplies, and samples boot and clock values. identity
 * and signProof both go through ensureIdentity, which creates the key pair on first use, so either
 * may be called first. Each method rejects its promise with a fixed code and message, never the
 * underlying exception. verifyToken resolves with the payload text only after the header, key size
 * and signature all pass, and it does not inspect that payload.
 */
package com.obrolor.licensing

import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.time.DateTimeException
import org.json.JSONObject

class ObrolorLicenseClock(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  /**
   * Alias the device key pair is created and looked up under; a different alias would make every
   * device generate a new key and report a new deviceKeyHash.
   */
  private val identityAlias = "obrolor.licence.device.v1"

  override fun getName(): String = "ObrolorLicenseClock"

  /**
   * Loads the keystore afresh on each call; this provider takes load(null) with no password.
   */
  private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

  /**
   * Synchronized so two concurrent bridge calls cannot both find the alias missing and each
   * generate a key pair.
   */
  @Synchronized
  private fun ensureIdentity(): KeyStore {
    val store = keyStore()
    if (!store.containsAlias(identityAlias)) {
      val generator =
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
      // 2048-bit RSA restricted to SHA-256 with PKCS#1 v1.5 padding, matching the SHA256withRSA
      // used in signProof.
      generator.initialize(
        KeyGenParameterSpec.Builder(
            identityAlias,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
          )
          .setKeySize(2048)
          .setDigests(KeyProperties.DIGEST_SHA256)
          .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
          .build()
      )
      generator.generateKeyPair()
    }
    return store
  }

  @ReactMethod
  fun identity(promise: Promise) {
    try {
      val publicKey = ensureIdentity().getCertificate(identityAlias).publicKey.encoded
      val out = Arguments.createMap()
      out.putString("publicKey", Base64.encodeToString(publicKey, Base64.NO_WRAP))
      val digest = MessageDigest.getInstance("SHA-256").digest(publicKey)
      // Masks each signed byte to 0..255 so, for example, -1 becomes "ff"; the hash is always 64
      // lowercase hex characters.
      out.putString("deviceKeyHash", digest.joinToString("") { "%02x".format(it.toInt() and 0xff) })
      promise.resolve(out)
    } catch (error: Exception) {
      promise.reject("IDENTITY_UNAVAILABLE", "Cannot access this device's licence identity.")
    }
  }

  @ReactMethod
  fun signProof(message: String, promise: Promise) {
    try {
      // Signs only messages of at most 2048 chars that start with the fixed prefix; a failed
      // require throws and ends as PROOF_FAILED.
      require(message.length <= 2048 && message.startsWith("obrolor-device-v1\n"))
      val signature = Signature.getInstance("SHA256withRSA")
      signature.initSign(ensureIdentity().getKey(identityAlias, null) as PrivateKey)
      signature.update(message.toByteArray(StandardCharsets.UTF_8))
      promise.resolve(Base64.encodeToString(signature.sign(), Base64.NO_WRAP))
    } catch (error: Exception) {
      promise.reject("PROOF_FAILED", "Cannot verify this device's licence identity.")
    }
  }

  @ReactMethod
  fun verifyToken(
    token: String,
    publicKey: String,
    keyId: String,
    type: String,
    promise: Promise
  ) {
    try {
      require(token.length <= 8_192 && publicKey.length <= 2_048)
      // type must also equal the header typ below, so a licence token cannot pass where a time
      // token is requested, or the reverse.
      require(type == "obrolor-license+jws" || type == "obrolor-time+jws")
      // Compact JWS: header.payload.signature, each base64url without padding
      val parts = token.split('.')
      // The regex rejects "=", "+", "/" and empty segments, so "a..b" fails.
      require(
        parts.size == 3 && parts.all { Regex("[A-Za-z0-9_-]+").matches(it) },
      )
      val header = String(Base64.decode(parts[0], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), StandardCharsets.UTF_8)
      val json = JSONObject(header)
      // The header must hold exactly these three fields, so any extra field is refused, and kid
      // must equal the expected keyId.
      require(json.length() == 3 && json.getString("alg") == "RS256" && json.getString("kid") == keyId && json.getString("typ") == type)
      val key = KeyFactory.getInstance("RSA").generatePublic(
        X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP)),
      ) as RSAPublicKey
      // Keys under 3072 bits are refused; a 2048-bit key such as the device key fails here.
      require(key.modulus.bitLength() >= 3_072)
      val verifier = Signature.getInstance("SHA256withRSA")
      verifier.initVerify(key)
      // The signature covers the received "header.payload" text byte for byte, not re-serialised
      // JSON.
      verifier.update("${parts[0]}.${parts[1]}".toByteArray(StandardCharsets.US_ASCII))
      require(verifier.verify(Base64.decode(parts[2], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
      promise.resolve(String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), StandardCharsets.UTF_8))
    } catch (error: Exception) {
      promise.reject("INVALID_LICENCE", "The licence signature could not be verified.")
    }
  }

  @ReactMethod
  fun sample(promise: Promise) {
    try {
      val map = Arguments.createMap()
      val bootId =
        try {
          Settings.Global.getInt(reactApplicationContext.contentResolver, Settings.Global.BOOT_COUNT)
        } catch (_: Settings.SettingNotFoundException) {
          null
        }
      // Sends a missing or negative boot count as null and a valid one as a string.
      if (bootId == null || bootId < 0) map.putNull("bootId") else map.putString("bootId", bootId.toString())
      // currentGnssTimeClock exists only from API 29; below that, with no GNSS time
      // (DateTimeException) or without permission, gnssTime is null.
      val gnss =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          null
        } else {
          try {
            SystemClock.currentGnssTimeClock().millis()
          } catch (_: DateTimeException) {
            null
          } catch (_: SecurityException) {
            null
          }
        }
      // Milliseconds since boot, including sleep, sent as a double because the bridge map has no
      // long type.
      map.putDouble("elapsedMs", SystemClock.elapsedRealtime().toDouble())
      if (gnss == null) map.putNull("gnssTime") else map.putDouble("gnssTime", gnss.toDouble())
      promise.resolve(map)
    } catch (error: Exception) {
      promise.reject(
        "TIME_UNAVAILABLE",
        "Cannot verify the device clock. Connect briefly to verify access.",
      )
    }
  }
}
