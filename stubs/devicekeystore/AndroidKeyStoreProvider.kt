// Stand-in for the device's hardware-backed AndroidKeyStore, which Robolectric lacks: real RSA keys
// made with the JDK and kept by alias while the process lives. Only the members the app calls; the
// rest refuses.
package devicekeystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1", "device keystore stand-in") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyPairGenerator.RSA", Generator::class.java.name)
  }

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private

    /**
     * The AndroidKeyStore gives a generated key a self-signed X.509 certificate that can be
     * encoded and verified. This certificate carries only the public key; encoding or verifying it
     * throws.
     */
    override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { pair ->
      object : Certificate("X.509") {
        override fun getPublicKey(): PublicKey = pair.public

        override fun getEncoded(): ByteArray = refuse()
        override fun verify(key: PublicKey) = refuse()
        override fun verify(key: PublicKey, sigProvider: String) = refuse()

        override fun toString() = "certificate of $alias"
      }
    }

    override fun engineGetCertificateChain(alias: String): Array<Certificate> = refuse()
    override fun engineGetCreationDate(alias: String): Date = refuse()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = refuse()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = refuse()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = refuse()
    override fun engineDeleteEntry(alias: String) = refuse()
    override fun engineAliases(): Enumeration<String> = refuse()
    override fun engineSize(): Int = refuse()
    override fun engineIsKeyEntry(alias: String): Boolean = refuse()
    override fun engineIsCertificateEntry(alias: String): Boolean = refuse()
    override fun engineGetCertificateAlias(cert: Certificate): String = refuse()
    override fun engineStore(stream: OutputStream, password: CharArray?) = refuse()
  }

  /** Takes its alias and key size from the app's KeyGenParameterSpec. */
  class Generator : KeyPairGeneratorSpi() {
    private lateinit var spec: KeyGenParameterSpec

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
    }

    override fun initialize(keysize: Int, random: SecureRandom?) = refuse()

    /**
     * Only the alias and key size are read from the spec. Purposes, digests and the other use
     * restrictions that the AndroidKeyStore enforces are not enforced on these keys.
     */
    override fun generateKeyPair(): KeyPair =
      KeyPairGenerator.getInstance("RSA").apply { initialize(spec.keySize) }.generateKeyPair()
        .also { keys[spec.keystoreAlias] = it }
  }

  companion object {
    private val keys = ConcurrentHashMap<String, KeyPair>()

    private fun refuse(): Nothing = throw UnsupportedOperationException("not in the keystore stand-in")

    /** Installs the stand-in; a new install replaces one that an earlier Robolectric sandbox made. */
    fun install() {
      Security.removeProvider("AndroidKeyStore")
      Security.addProvider(AndroidKeyStoreProvider())
    }
  }
}
