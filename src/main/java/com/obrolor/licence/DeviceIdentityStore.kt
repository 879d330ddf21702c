/*
 * Keeps one RSA-2048 signing key in the Android Keystore under a fixed alias, creating it on first
 * use, and reports its Base64 SPKI public key with a hex SHA-256 fingerprint. signChallenge checks
 * the challenge format, calls getOrCreate so the key exists, then signs a prefixed message with
 * SHA256withRSA. Each call reopens the keystore, so the alias is the only link between the two
 * methods.
 */
package com.obrolor.licence

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.RSAPublicKey

class DeviceIdentityStore {
    private val alias = "obrolor.licence.device.v1"
    /**
     * Accepts exactly 64 lowercase hex characters, so uppercase hex or any surrounding whitespace
     * is rejected before any key work.
     */
    private val challengePattern = Regex("^[a-f0-9]{64}$")

    fun getOrCreate(): DevicePublicIdentity {
        // A certificate already stored under the alias means the key is reused, so the hash stays
        // stable across calls and a new pair is generated only when none exists.
        val existing = keyStore().getCertificate(alias)?.publicKey
        val publicKey = existing ?: KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore").apply {
            initialize(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .build())
        }.generateKeyPair().public
        val rsa = publicKey as? RSAPublicKey ?: error("Licence device key is not RSA.")
        // Also rejects a key that already exists under the alias but has a different size.
        if (rsa.modulus.bitLength() != 2048) error("Licence device key is not RSA-2048.")
        val encoded = publicKey.encoded ?: error("Licence public key cannot be exported.")
        // Lowercase hex SHA-256 of the SPKI-encoded public key
        val hash = MessageDigest.getInstance("SHA-256").digest(encoded).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return DevicePublicIdentity(Base64.encodeToString(encoded, Base64.NO_WRAP), hash)
    }

    fun signChallenge(challengeId: String): String {
        if (!challengePattern.matches(challengeId)) throw IllegalArgumentException("Invalid licence challenge.")
        // Called only for its side effect of creating the key pair if it is absent.
        getOrCreate()
        val key = keyStore().getKey(alias, null) as? PrivateKey ?: error("Licence device private key is unavailable.")
        // The signed payload is domain-separated with a fixed prefix line
        val message = "obrolor-device-v1\n$challengeId".toByteArray(Charsets.UTF_8)
        val signature = Signature.getInstance("SHA256withRSA")
        signature.initSign(key)
        signature.update(message)
        val bytes = signature.sign()
        // A 2048-bit modulus gives 2048 / 8 = 256 signature bytes.
        if (bytes.size != 256) error("Licence device signature is not RSA-2048.")
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * The Android keystore must be loaded, with null parameters, before any entry can be read.
     */
    private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
}
