/*
 * Checks Security.verifyPurchase against a freshly made RSA key pair: a signature passes only with
 * the matching key and unchanged data, and a malformed or empty key or signature gives false
 * instead of an exception.
 */
package com.veltetra.insapp.util

import android.util.Base64
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.security.Signature

/**
 * Robolectric supplies a working android.util.Base64, which both the test and the code under test
 * use.
 */
@RunWith(RobolectricTestRunner::class)
class SecurityTest {

    @Test
    fun acceptsOnlyDataSignedWithTheGivenKey() {
        val generator = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
        val keys = generator.generateKeyPair()
        // The public key is passed as one line of Base64 over its X.509 encoding.
        val publicKey = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
        val data = """{"productId":"bir_aylik","purchaseState":0}"""
        // The signature is SHA1withRSA over the UTF-8 bytes of the data, Base64 without line
        // breaks.
        val signature = Base64.encodeToString(Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private)
            update(data.toByteArray())
            sign()
        }, Base64.NO_WRAP)

        assertTrue(Security.verifyPurchase(publicKey, data, signature))
        // Changing one product id in the signed data must make the check fail.
        assertFalse(Security.verifyPurchase(publicKey, data.replace("bir_aylik", "uc_aylik"), signature))
        val otherKey = Base64.encodeToString(generator.generateKeyPair().public.encoded, Base64.NO_WRAP)
        assertFalse(Security.verifyPurchase(otherKey, data, signature))
        assertFalse(Security.verifyPurchase("not a key", data, signature))
        assertFalse(Security.verifyPurchase(publicKey, data, ""))
        assertFalse(Security.verifyPurchase("", data, signature))
    }
}
