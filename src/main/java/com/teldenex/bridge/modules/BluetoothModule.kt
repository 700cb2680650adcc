/*
 * Exposes bluetooth scales to the web page through the bridge. invoke answers each call once
 * through ctx, while scan results, connection changes and readings arrive later as events pushed
 * to the same WebView. startScan fills found, and connect only accepts a mac from it, so a scan
 * must run before connect. At most one PeripheralController is kept in connected, and a new
 * connect or a disconnect drops the previous one. The profile from setUserProfile is read by the
 * body-data listener on every later reading.
 */
package com.teldenex.bridge.modules

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.lefu.ppbase.PPBodyBaseModel
import com.lefu.ppbase.PPBodyFatModel
import com.lefu.ppbase.PPDeviceModel
import com.lefu.ppbase.PPUserModel
import com.norveto.ppscale.business.ble.PPSearchManager
import com.norveto.ppscale.business.ble.listener.PPBleStateInterface
import com.norveto.ppscale.business.ble.listener.PPDataChangeListener
import com.norveto.ppscale.business.ble.listener.PPSearchDeviceInfoInterface
import com.norveto.ppscale.util.UnitUtils
import com.norveto.ppscale.vo.LFFoodScaleGeneral
import com.teldenex.App
import com.teldenex.MainActivity
import com.teldenex.bridge.AppBridgeJsInterface
import com.teldenex.bridge.BridgeContext
import com.teldenex.bridge.BridgeModule
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * bluetooth.* — 蓝牙厨房秤 / 体脂秤:
 *  - isAvailable:    {} → { available:Bool }(适配器存在且已打开)
 *  - setUserProfile: {height, age, sex} → {}(体脂计算用)
 *  - startScan:      {} → {};找到的秤 → event "bluetooth.deviceFound" {mac, name, type}
 *  - stopScan:       {} → {}
 *  - connect:        {mac} → {};连接变化 → event "bluetooth.state" {mac, connected}
 *                    读数 → event "bluetooth.data" {mac, unit, weight, body?}
 *  - disconnect:     {} → {}
 */
class BluetoothModule(private val webView: WebView) : BridgeModule {
    override val name = "bluetooth"

    private val app: App get() = App.instance
    private val mainHandler = Handler(Looper.getMainLooper())
    private val search = PPSearchManager()
    /** 本次扫描找到的秤,按 mac */
    private val found = ConcurrentHashMap<String, PPDeviceModel>()
    /**
     * Volatile so that a profile set by a bridge call is seen by the listener callbacks; stays
     * null until setUserProfile succeeds.
     */
    @Volatile private var profile: PPUserModel? = null
    /**
     * The controller that currently has the listeners attached; replaced on connect and cleared on
     * disconnect.
     */
    @Volatile private var connected: PeripheralController? = null

    override fun invoke(method: String, payload: Any?, ctx: BridgeContext) {
        // A missing or non-object payload becomes an empty object, so the handlers see absent keys
        // instead of a cast failure.
        val p = payload as? JSONObject ?: JSONObject()
        when (method) {
            "isAvailable" -> {
                // A missing manager or adapter counts as unavailable, the same as an adapter that
                // is switched off.
                val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
                ctx.respond(0, JSONObject().put("available", adapter?.isEnabled == true), null)
            }
            "setUserProfile" -> setUserProfile(p, ctx)
            "startScan" -> startScan(ctx)
            "stopScan" -> {
                search.stopSearch()
                ctx.respond(0, JSONObject(), null)
            }
            "connect" -> connect(p, ctx)
            "disconnect" -> {
                // The page gets an answer even when nothing was connected.
                connected?.disConnect()
                connected = null
                ctx.respond(0, JSONObject(), null)
            }
            else -> ctx.respond(1002, JSONObject(), "unknown method $method")
        }
    }

    private fun setUserProfile(p: JSONObject, ctx: BridgeContext) {
        // All three keys must be present: {"height":180} alone is rejected with 1003.
        if (!p.has("height") || !p.has("age") || !p.has("sex")) {
            ctx.respond(1003, JSONObject(), "height/age/sex is required"); return
        }
        // Replaces any earlier profile; readings that were already emitted are not recomputed.
        profile = PPUserModel(p.getInt("height"), p.getInt("age"), p.getInt("sex"))
        ctx.respond(0, JSONObject(), null)
    }

    /**
     * Every permission that MainActivity lists must be granted, so an empty list passes.
     */
    private fun hasPermissions(): Boolean = MainActivity.bluetoothPermissions().all {
        ContextCompat.checkSelfPermission(app, it) == PackageManager.PERMISSION_GRANTED
    }

    private fun startScan(ctx: BridgeContext) {
        if (!hasPermissions()) {
            // Only an Activity can ask; the page retries once the user has answered.
            mainHandler.post { MainActivity.requestBluetoothPermissions() }
            ctx.respond(2008, JSONObject(), "未授权蓝牙,授权后请重试"); return
        }
        // Clearing first means that connect only accepts macs seen in this scan.
        found.clear()
        search.startSearchDeviceList(object : PPSearchDeviceInfoInterface {
            override fun onSearchDevice(device: PPDeviceModel) {
                // Devices the controller does not treat as scales are neither stored nor reported.
                if (!PeripheralController.isScalePeripheral(device)) return
                // A device seen again overwrites its entry and is reported again.
                found[device.deviceMac] = device
                emit("bluetooth.deviceFound", JSONObject().put("mac", device.deviceMac)
                    .put("name", device.deviceName).put("type", device.devicePeripheralType.name))
            }
        })
        // The answer only confirms that the scan began; devices arrive as events afterwards.
        ctx.respond(0, JSONObject(), null)
    }

    private fun connect(p: JSONObject, ctx: BridgeContext) {
        // A missing mac becomes an empty string, which finds nothing and is answered with 1003.
        val mac = p.optString("mac", "")
        val device = found[mac]
        if (device == null) { ctx.respond(1003, JSONObject(), "device not found: $mac"); return }
        // null means no controller handles this peripheral type.
        val controller = PeripheralController.forDevice(device)
        if (controller == null) { ctx.respond(2003, JSONObject(), "不支持的设备类型"); return }
        // The previous controller is disconnected before it is replaced.
        connected?.disConnect()
        connected = controller
        controller.connectAndListen(device, stateListener, dataListener)
        ctx.respond(0, JSONObject(), null)
    }

    /**
     * Shared by every controller; each change goes to the page with the device's mac.
     */
    private val stateListener = object : PPBleStateInterface {
        override fun monitorBluetoothWorkState(connected: Boolean, device: PPDeviceModel) {
            emit("bluetooth.state", JSONObject().put("mac", device.deviceMac).put("connected", connected))
        }
    }

    private val dataListener = object : PPDataChangeListener {
        override fun monitorFoodData(reading: LFFoodScaleGeneral, device: PPDeviceModel) {
            // weight is the text from UnitUtils, not a number; a null unit leaves the unit key
            // out, as org.json drops null values.
            emit("bluetooth.data", JSONObject().put("mac", device.deviceMac).put("unit", reading.unit?.name)
                .put("weight", UnitUtils.getValue(reading, device)))
        }

        override fun monitorBodyData(reading: PPBodyBaseModel, device: PPDeviceModel) {
            val weight = UnitUtils.getValue(reading.weight, reading.unit, reading.isPlus, device.deviceAccuracyType.type)
            val data = JSONObject().put("mac", device.deviceMac).put("unit", reading.unit.name).put("weight", weight)
            // Body data needs the user's profile; without one only the weight goes out.
            profile?.let {
                // Example: 81.0 kg with a height of 180 gives a bmi of 25, since 81 / 1.8² = 25.
                val body = PPBodyFatModel(reading, it, SecretProvider.getSecret(device.deviceCalculateType))
                data.put("body", JSONObject().put("bmi", body.bmi))
            }
            emit("bluetooth.data", data)
        }
    }

    private fun emit(event: String, payload: JSONObject) = AppBridgeJsInterface.emit(webView, event, payload)
}
