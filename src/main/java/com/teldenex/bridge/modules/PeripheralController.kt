/*
 * Drives a scale SDK connection controller only through reflection, naming its classes and methods
 * as strings. forDevice maps the device's peripheral type name to a class name, builds it with its
 * no-arg constructor and wraps it; callers then use connectAndListen to connect and attach a data
 * listener, and disConnect to tear down. Two controller shapes are handled: one that takes the
 * listener itself, and one reached through getTorreDeviceManager(), where measuring is also
 * started and stopped. Reflective failures are logged or ignored rather than thrown, so a missing
 * method only skips that step.
 */
package com.teldenex.bridge.modules

import android.util.Log
import com.lefu.ppbase.PPDeviceModel
import com.norveto.ppscale.business.ble.listener.PPBleStateInterface
import com.norveto.ppscale.business.ble.listener.PPDataChangeListener
import java.lang.reflect.Method

/**
 * 按设备外设类型反射创建 SDK 的连接 controller,
 * 统一连接、数据监听与断开的调用面。
 */
internal class PeripheralController private constructor(
  private val controller: Any
) {
  /**
   * 连上设备并把秤数据回调挂到 [PPDataChangeListener]。
   *
   * controller 自身有 registDataChangeListener 时直接挂上后起连;
   * 否则起连后经 getTorreDeviceManager() 挂监听并 startMeasure。
   */
  fun connectAndListen(device: PPDeviceModel, state: PPBleStateInterface, listener: PPDataChangeListener) {
    // Whether this exact signature exists on the controller decides which path is taken.
    val registryMethod = controller.methodOrNull(
      "registDataChangeListener",
      PPDataChangeListener::class.java
    )
    if (registryMethod != null) {
      try {
        registryMethod.invoke(controller, listener)
      } catch (t: Throwable) {
        Log.w("PeripheralController", "registDataChangeListener(direct)", t)
      }
      // On this path the listener is attached before connecting, and startMeasure is never sent.
      startConnect(device, state)
      return
    }

    // ① 起连
    startConnect(device, state)
    // ② 经 getTorreDeviceManager() 挂数据监听并开始测量
    val manager = torreManager()
    if (manager == null) {
      Log.w("PeripheralController", "getTorreDeviceManager() 返回 null, 无法挂数据监听")
      return
    }
    try {
      // A failure here is logged and startMeasure is still attempted.
      val registMethod = manager.javaClass.getMethod(
        "registDataChangeListener",
        PPDataChangeListener::class.java
      )
      registMethod.invoke(manager, listener)
    } catch (t: Throwable) {
      Log.w("PeripheralController", "manager.registDataChangeListener", t)
    }
    manager.invokeSingleNullArg("startMeasure")
  }

  /**
   * 停测 + 清监听 + 断连 + 停止扫描。
   */
  fun disConnect() {
    // Manager steps run before controller steps, and each step's failure is contained so the later
    // ones still run.
    val manager = torreManager()
    if (manager != null) {
      manager.invokeSingleNullArg("stopMeasure")
      try {
        val unregMethod = manager.javaClass.getMethod("unRegistDataChangeListener")
        unregMethod.invoke(manager)
      } catch (_: Throwable) {}
    }
    // 清除 controller 上的数据监听
    val regMethod = controller.methodOrNull(
      "registDataChangeListener", PPDataChangeListener::class.java
    )
    // Only controllers with the direct-listener signature get it invoked with null.
    if (regMethod != null) {
      try { regMethod.invoke(controller, null) } catch (_: Throwable) {}
    }
    // Method names must match the SDK's spelling exactly; a missing one is skipped without a log.
    controller.invokeNoArg("disConnect")
    controller.invokeNoArg("stopSeach")
  }

  private fun startConnect(device: PPDeviceModel, state: PPBleStateInterface) {
    try {
      // Needs this exact two-argument signature; a failure is only logged, and the caller carries
      // on as if connecting had started.
      val sig = controller.javaClass.getMethod(
        "startConnect", PPDeviceModel::class.java, PPBleStateInterface::class.java
      )
      sig.invoke(controller, device, state)
    } catch (t: Throwable) {
      Log.w("PeripheralController", "startConnect", t)
    }
  }

  /** controller 的 getTorreDeviceManager();不存在或调用失败时为 null */
  private fun torreManager(): Any? =
    runCatching { controller.javaClass.getMethod("getTorreDeviceManager").invoke(controller) }
      .getOrNull()

  companion object {
    /** 外设类型名 → SDK controller 类全名 */
    private val CONNECT_CONTROLLERS = mapOf(
      "PeripheralApple"   to "com.norveto.ppscale.device.PeripheralApple.PPBlutoothPeripheralAppleController",
      "PeripheralCoconut" to "com.norveto.ppscale.device.PeripheralCoconut.PPBlutoothPeripheralCoconutController",
      "PeripheralIce"     to "com.norveto.ppscale.device.PeripheralIce.PPBlutoothPeripheralIceController",
      "PeripheralBorre"   to "com.norveto.ppscale.device.PeripheralBorre.PPBlutoothPeripheralBorreController",
      "PeripheralDorre"   to "com.norveto.ppscale.device.PeripheralDorre.PPBlutoothPeripheralDorreController",
      "PeripheralForre"   to "com.norveto.ppscale.device.PeripheralForre.PPBlutoothPeripheralForreController",
      "PeripheralTorre"   to "com.norveto.ppscale.device.PeripheralTorre.PPBlutoothPeripheralTorreController"
    )

    /** 设备外设类型是否有对应的 controller */
    fun isScalePeripheral(device: PPDeviceModel): Boolean =
      peripheralName(device) in CONNECT_CONTROLLERS.keys

    /** 按外设类型创建 controller;未知类型或创建失败返回 null */
    fun forDevice(device: PPDeviceModel): PeripheralController? {
      val key = peripheralName(device)
      // An unreadable type gives an empty name, which matches no key, so the result is null.
      val fqn = CONNECT_CONTROLLERS[key] ?: return null
      return runCatching {
        // Needs an accessible no-arg constructor; any load or instantiation failure is logged and
        // yields null.
        val controller = Class.forName(fqn).getDeclaredConstructor().newInstance()
        PeripheralController(controller)
      }.getOrElse { err ->
        Log.e("PeripheralController", "create $fqn failed", err)
        null
      }
    }

    /** 设备外设类型名,取不到时为空串 */
    private fun peripheralName(device: PPDeviceModel): String =
      runCatching { device.devicePeripheralType.name }.getOrDefault("")
  }

  /** 按名称找第一个单参方法并以 null 调用 */
  private fun Any.invokeSingleNullArg(methodName: String) {
    // With several one-parameter overloads, the pick follows the order of javaClass.methods.
    val method = javaClass.methods.firstOrNull { it.name == methodName && it.parameterTypes.size == 1 }
    if (method == null) {
      Log.w("PeripheralController", "$methodName 未找到(单参)")
      return
    }
    // Invoked with one null argument; a primitive parameter makes this fail, which is only logged.
    runCatching { method.invoke(this, null) }.onFailure { err ->
      Log.w("PeripheralController", methodName, err)
    }
  }

  /** 无参调用,失败时静默忽略 */
  private fun Any.invokeNoArg(methodName: String) {
    try {
      // getMethod sees public methods only, including inherited ones.
      javaClass.getMethod(methodName).invoke(this)
    } catch (_: Throwable) {}
  }

  /** 按签名取 public 方法,不存在时返回 null */
  private fun Any.methodOrNull(methodName: String, vararg paramTypes: Class<*>): Method? =
    try {
      javaClass.getMethod(methodName, *paramTypes)
    } catch (_: Throwable) {
      null
    }
}
