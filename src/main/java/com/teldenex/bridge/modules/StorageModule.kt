/*
 * Persists string key–value pairs for the web side in a private SharedPreferences file,
 * dispatching on the method name; each branch answers through ctx.respond with code 0, or 1002 for
 * an unrecognised method.
 */
package com.teldenex.bridge.modules

import android.content.Context
import android.content.SharedPreferences
import com.teldenex.App
import com.teldenex.bridge.BridgeContext
import com.teldenex.bridge.BridgeModule
import org.json.JSONObject

/** storage 模块:键值存储(私有 SharedPreferences)。 */
class StorageModule : BridgeModule {
    override val name = "storage"
    /**
     * Opened on first use, so constructing the module does not touch App.instance.
     */
    private val prefs: SharedPreferences by lazy {
        App.instance.getSharedPreferences("AppBridge.kv", Context.MODE_PRIVATE)
    }

    override fun invoke(method: String, payload: Any?, ctx: BridgeContext) {
        // A missing or non-object payload becomes an empty object, so the opt lookups fall back to
        // defaults instead of throwing.
        val p = payload as? JSONObject ?: JSONObject()
        when (method) {
            "set" -> {
                // Any value is stored as its toString() text, so 5 reads back as "5"; a missing
                // value stores an empty string.
                prefs.edit().putString(p.optString("key"), p.opt("value")?.toString() ?: "").apply()
                ctx.respond(0, JSONObject(), null)
            }
            "get" -> {
                val v = prefs.getString(p.optString("key"), null)
                ctx.respond(0, JSONObject().put("value", v ?: JSONObject.NULL), null)
            }
            "remove" -> {
                prefs.edit().remove(p.optString("key")).apply()
                ctx.respond(0, JSONObject(), null)
            }
            else -> ctx.respond(1002, JSONObject(), "unknown method $method")
        }
    }
}
