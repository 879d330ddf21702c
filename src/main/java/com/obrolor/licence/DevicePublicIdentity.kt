/*
 * Pairs the Base64 SPKI public key with its lowercase hex SHA-256 hash.
 */
package com.obrolor.licence

data class DevicePublicIdentity(val publicKeySpkiBase64: String, val deviceKeyHash: String)
