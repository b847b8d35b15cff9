/*
 * Stores named string secrets in private shared preferences, each sealed with AES-GCM under one
 * Keystore key that is created on first write. write encrypts with the name as associated data and
 * stores Base64 of the IV followed by the ciphertext and tag. read reverses this. It removes the
 * entry when the key is gone, the Base64 or length is bad, or the tag fails. Both sides depend on
 * the alias and on the layout with a 12-byte IV prefix.
 */
package work.aasc.mobile

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore

/**
 * One secret per name, encrypted with an AES-GCM key held in the
 * Android Keystore.
 *
 * Written with commit(), not apply(). Reads self-heal: a ciphertext the
 * current key cannot open is dropped and read as missing.
 */
class KeystoreVault(context: Context) {
    private val prefs = context.getSharedPreferences("", Context.MODE_PRIVATE)
    private val alias = "work.aasc.mobile.vault"

    private fun existingKey(): SecretKey? {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!ks.containsAlias(alias)) return null
        // A Keystore entry under the alias that is not a secret key throws here instead of being
        // replaced.
        return (ks.getKey(alias, null) as? SecretKey) ?: error("vault key unavailable")
    }

    /**
     * Generates the key only when the alias is absent. Randomized encryption makes the Keystore
     * choose each IV, so write must take the IV from the cipher rather than supply one.
     */
    private fun key(): SecretKey = existingKey() ?: KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"
    ).apply {
        init(
            KeyGenParameterSpec.Builder(
                alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
    }.generateKey()

    // Bound to the secret's name: a ciphertext moved under another
    // name fails the tag instead of decrypting there.
    fun write(name: String, value: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, key())
            updateAAD(name.toByteArray())
        }
        // The 12-byte GCM IV goes first, and read splits the blob at byte 12.
        val blob = cipher.iv + cipher.doFinal(value.toByteArray())
        check(prefs.edit().putString(name, Base64.encodeToString(blob, Base64.NO_WRAP)).commit()) { "vault write failed" }
    }

    fun read(name: String): String? {
        val stored = prefs.getString(name, null) ?: return null
        // Without the key no stored value can be opened, so the entry is removed rather than left
        // to fail again.
        val key = existingKey() ?: return dropped(name)
        val blob = try { Base64.decode(stored, Base64.NO_WRAP) } catch (_: IllegalArgumentException) {
            return dropped(name)
        }
        // 12 bytes or fewer is only an IV, with no ciphertext or tag after it.
        if (blob.size <= 12) return dropped(name)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, blob, 0, 12))
                updateAAD(name.toByteArray())
            }
            String(cipher.doFinal(blob, 12, blob.size - 12))
        } catch (_: AEADBadTagException) {
            dropped(name)
        } catch (_: KeyPermanentlyInvalidatedException) {
            dropped(name)
        }
    }

    private fun dropped(name: String): String? {
        remove(name)
        return null
    }

    fun remove(name: String) {
        prefs.edit().remove(name).commit()
    }
}
