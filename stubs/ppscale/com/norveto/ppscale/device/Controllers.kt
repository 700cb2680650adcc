// Stand-in for the scale SDK (not to be had here) and its devices: the per-peripheral controllers,
// and ScaleStandIn, through which tests (or whoever tries the app) put scales in range and weigh.
package com.norveto.ppscale.device

import com.lefu.ppbase.PPBodyBaseModel
import com.lefu.ppbase.PPDeviceModel
import com.norveto.ppscale.business.ble.listener.PPBleStateInterface
import com.norveto.ppscale.business.ble.listener.PPDataChangeListener
import com.norveto.ppscale.vo.LFFoodScaleGeneral
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object ScaleStandIn {
    val inRange = CopyOnWriteArrayList<PPDeviceModel>()
    internal val connected = ConcurrentHashMap<String, PPBlutoothPeripheralBaseController>()

    /** The scale at [mac] reads [reading] (LFFoodScaleGeneral or PPBodyBaseModel); false when not connected. */
    fun weigh(mac: String, reading: Any): Boolean = connected[mac]?.deliver(reading) ?: false
}

open class PPBlutoothPeripheralBaseController {
    internal var listener: PPDataChangeListener? = null
    private var device: PPDeviceModel? = null
    private var state: PPBleStateInterface? = null

    fun startConnect(device: PPDeviceModel, state: PPBleStateInterface) {
        this.device = device
        this.state = state
        val inRange = ScaleStandIn.inRange.any { it.deviceMac == device.deviceMac }
        if (inRange) ScaleStandIn.connected[device.deviceMac] = this
        state.monitorBluetoothWorkState(inRange, device)
    }

    fun disConnect() {
        val d = device ?: return
        if (ScaleStandIn.connected.remove(d.deviceMac, this)) state?.monitorBluetoothWorkState(false, d)
    }

    internal open fun deliver(reading: Any): Boolean {
        val l = listener ?: return false
        val d = device ?: return false
        when (reading) {
            is LFFoodScaleGeneral -> l.monitorFoodData(reading, d)
            is PPBodyBaseModel -> l.monitorBodyData(reading, d)
            else -> return false
        }
        return true
    }
}

/** The controllers that take their data listener themselves. */
open class PPBlutoothPeripheralDirectController : PPBlutoothPeripheralBaseController() {
    fun registDataChangeListener(listener: PPDataChangeListener?) { this.listener = listener }
}

class TorreDeviceManager(private val controller: PPBlutoothPeripheralBaseController) {
    @Volatile internal var measuring = false

    fun registDataChangeListener(listener: PPDataChangeListener) { controller.listener = listener }
    fun unRegistDataChangeListener() { controller.listener = null }
    fun startMeasure(onResult: ((Boolean) -> Unit)?) { measuring = true; onResult?.invoke(true) }
    fun stopMeasure(onResult: ((Boolean) -> Unit)?) { measuring = false; onResult?.invoke(true) }
}
