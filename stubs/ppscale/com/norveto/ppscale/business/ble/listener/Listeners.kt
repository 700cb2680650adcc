// Stand-in for the scale SDK (not to be had here): its listener types.
package com.norveto.ppscale.business.ble.listener

import com.lefu.ppbase.PPBodyBaseModel
import com.lefu.ppbase.PPDeviceModel
import com.norveto.ppscale.vo.LFFoodScaleGeneral

interface PPBleStateInterface {
    fun monitorBluetoothWorkState(connected: Boolean, device: PPDeviceModel)
}

interface PPDataChangeListener {
    fun monitorFoodData(reading: LFFoodScaleGeneral, device: PPDeviceModel) {}
    fun monitorBodyData(reading: PPBodyBaseModel, device: PPDeviceModel) {}
}

interface PPSearchDeviceInfoInterface {
    fun onSearchDevice(device: PPDeviceModel)
}
