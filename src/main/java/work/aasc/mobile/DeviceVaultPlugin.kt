package work.aasc.mobile

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

// The page's secrets, kept by KeystoreVault. Key-store work stays off the UI
// thread, and a key that doesn't name a slot is refused before it.
@CapacitorPlugin(name = "DeviceVault")
class DeviceVaultPlugin : Plugin() {
    private val vault by lazy { KeystoreVault(context) }

    @PluginMethod
    fun read(call: PluginCall) = fromShellOnlyInBackground(call) {
        val key = key(call) ?: return@fromShellOnlyInBackground
        call.resolve(JSObject().put("value", vault.read(key) ?: JSObject.NULL))
    }

    @PluginMethod
    fun write(call: PluginCall) = fromShellOnlyInBackground(call) {
        val key = key(call) ?: return@fromShellOnlyInBackground
        val value = call.getString("value")
        if (value == null || value.length > ShellRules.VAULT_VALUE_MAX) {
            call.reject("Bad vault value", "BAD_VALUE")
            return@fromShellOnlyInBackground
        }
        vault.write(key, value)
        call.resolve()
    }

    @PluginMethod
    fun remove(call: PluginCall) = fromShellOnlyInBackground(call) {
        val key = key(call) ?: return@fromShellOnlyInBackground
        vault.remove(key)
        call.resolve()
    }

    // The call's key, or null once the call is refused.
    private fun key(call: PluginCall): String? {
        val key = call.getString("key")
        if (ShellRules.isVaultKey(key)) return key
        call.reject("Bad vault key", "BAD_KEY")
        return null
    }
}
