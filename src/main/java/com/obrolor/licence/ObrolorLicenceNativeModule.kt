/*
 * Exposes one DeviceIdentityStore to JavaScript as the ObrolorLicenceNative module through two
 * async functions. Identity comes back as a map keyed like the data class fields, and a signed
 * challenge comes back as Base64 text.
 */
package com.obrolor.licence

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ObrolorLicenceNativeModule : Module() {
    private val identityStore = DeviceIdentityStore()

    override fun definition() = ModuleDefinition {
        Name("ObrolorLicenceNative")

        AsyncFunction("getOrCreateDeviceIdentity") {
            val identity = identityStore.getOrCreate()
            mapOf("publicKeySpkiBase64" to identity.publicKeySpkiBase64, "deviceKeyHash" to identity.deviceKeyHash)
        }

        AsyncFunction("signChallenge") { challengeId: String ->
            identityStore.signChallenge(challengeId)
        }
    }
}
