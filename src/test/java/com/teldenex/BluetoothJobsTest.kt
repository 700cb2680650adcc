/*
 * Drives the bluetooth bridge module end to end under Robolectric. ScaleStandIn.inRange decides
 * which devices a scan reports. ScaleStandIn.weigh pushes a reading from a mac and returns false
 * once that mac is disconnected. Each call goes through callBridge with call id c and returns the
 * scripts sent back to the page, so answers and events can be checked together.
 */
package com.teldenex

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import com.lefu.ppbase.PPBodyBaseModel
import com.lefu.ppbase.PPDeviceModel
import com.lefu.ppbase.PPScaleDefine.PPDeviceAccuracyType
import com.lefu.ppbase.PPScaleDefine.PPDevicePeripheralType
import com.lefu.ppbase.vo.PPUnitType
import com.norveto.ppscale.device.ScaleStandIn
import com.norveto.ppscale.util.UnitUtils
import com.norveto.ppscale.vo.LFFoodScaleGeneral
import com.teldenex.Start.Companion.drain
import com.teldenex.Start.Companion.webViewOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothJobsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = webViewOf(activity)
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A null type keeps the model's default peripheral type, which the scan does not report as a
     * scale.
     */
    private fun scale(mac: String, type: PPDevicePeripheralType?) =
        PPDeviceModel(mac, "scale $mac").apply { type?.let { devicePeripheralType = it } }

    private val kitchen = scale("K1", PPDevicePeripheralType.PeripheralApple)
    private val torre = scale("T1", PPDevicePeripheralType.PeripheralTorre)

    private fun call(method: String, payload: String = "{}") = callBridge(webView, "bluetooth", method, payload)

    @Before
    fun scalesInRange() {
        // inRange is shared, so it is reset before each test to keep devices from earlier tests
        // out.
        ScaleStandIn.inRange.clear()
        ScaleStandIn.inRange += listOf(kitchen, torre, scale("X1", null))
    }

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    @Test
    fun isAvailableFollowsTheAdapter() {
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        assertTrue(call("isAvailable").contains("""{"available":true}"""))
        shadowOf(adapter).setEnabled(false)
        assertTrue(call("isAvailable").contains("""{"available":false}"""))
    }

    @Test
    fun scanAsksForPermissionsThenReportsScales() {
        // Without grants the call is answered with 2008, and the module posts a permission request
        // whose first permission is BLUETOOTH_SCAN.
        assertTrue(call("startScan").contains("'c', 2008,"))
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        grant()
        val found = call("startScan")
        assertTrue(found.contains("""__emit('bluetooth.deviceFound', {"mac":"K1","name":"scale K1","type":"PeripheralApple"})"""))
        assertTrue(found.contains(""""mac":"T1""""))
        // X1 has no peripheral type and is left out.
        assertFalse(found.contains("X1"))
        assertTrue(call("stopScan").contains("'c', 0,"))
        // A profile missing age and sex and a mac that no scan found are both answered with 1003.
        assertTrue(call("setUserProfile", """{"height":180}""").contains("'c', 1003,"))
        assertTrue(call("connect", """{"mac":"nope"}""").contains("'c', 1003,"))
    }

    @Test
    fun kitchenScaleReadingsReachThePage() {
        grant()
        call("startScan")
        // The connect answer already carries the state event for K1.
        assertTrue(call("connect", """{"mac":"K1"}""").contains("""__emit('bluetooth.state', {"mac":"K1","connected":true})"""))
        // A sign flag of 0 gives the text a leading minus: 0.0123 kg is 12.3 g, shown as -12.3.
        ScaleStandIn.weigh("K1", LFFoodScaleGeneral(0.0123, 0, PPUnitType.Unit_G))
        assertTrue(drain(webView).single().contains(""""weight":"-12.3""""))
        // At 1 g accuracy, 0.68039 kg is 1.5 lb or 24.0 oz, shown as -1:8.0 with a single minus.
        kitchen.deviceAccuracyType = PPDeviceAccuracyType.PPDeviceAccuracyType1G
        ScaleStandIn.weigh("K1", LFFoodScaleGeneral(0.68039, 0, PPUnitType.Unit_LB_OZ))
        assertTrue(drain(webView).single().contains(""""weight":"-1:8.0""""))
        // Disconnecting emits the state event with connected false, and later readings are no
        // longer delivered.
        assertTrue(call("disconnect").contains(""""connected":false"""))
        assertFalse(ScaleStandIn.weigh("K1", LFFoodScaleGeneral(0.1, 1, PPUnitType.Unit_G)))
    }

    @Test
    fun torreBodyReadingsCarryBodyDataUntilDisconnect() {
        grant()
        call("setUserProfile", """{"height":180,"age":30,"sex":1}""")
        call("startScan")
        call("connect", """{"mac":"T1"}""")
        ScaleStandIn.weigh("T1", PPBodyBaseModel(81.0, PPUnitType.Unit_KG))
        // bmi 25 is 81 kg over 1.80 m squared, so the profile's height of 180 is read as
        // centimetres.
        assertTrue(drain(webView).single().contains("""{"mac":"T1","unit":"Unit_KG","weight":"81.0","body":{"bmi":25}}"""))
        call("disconnect")
        assertFalse(ScaleStandIn.weigh("T1", PPBodyBaseModel(81.0, PPUnitType.Unit_KG)))
    }

    @Test
    fun weightTextCarriesOneLeadingMinus() {
        // A device with 1 g accuracy; the second case passes no device at all and still formats.
        val coarse = PPDeviceModel("A", "a").apply { deviceAccuracyType = PPDeviceAccuracyType.PPDeviceAccuracyType1G }
        // 0.2268 kg is 0.5 lb or 8.0 oz; with sign flag 0 the whole text gets one minus even
        // though the pound part is 0.
        assertEquals("-0:8.0", UnitUtils.getValue(LFFoodScaleGeneral(0.2268, 0, PPUnitType.Unit_LB_OZ), coarse))
        assertEquals("1:8.0", UnitUtils.getValue(LFFoodScaleGeneral(0.68039, 1, PPUnitType.Unit_LB_OZ), null))
        assertEquals("-12", UnitUtils.getValue(LFFoodScaleGeneral(0.0123, 0, PPUnitType.Unit_G), coarse))
        // The overload takes a value, a unit, a plus flag and an accuracy; false adds the minus,
        // but zero gets none.
        assertEquals("-2.50", UnitUtils.getValue(2.5, PPUnitType.Unit_KG, false, 0))
        assertEquals("-1:8.0", UnitUtils.getValue(0.68039, PPUnitType.Unit_LB_OZ, false, 0))
        assertEquals("0.0", UnitUtils.getValue(0.0, PPUnitType.Unit_KG, false, null))
    }
}
