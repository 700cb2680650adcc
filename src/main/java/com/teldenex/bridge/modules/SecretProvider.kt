/*
 * Picks one of two stored secrets by asking the SDK's PPScaleHelper.isCalcute8, through
 * reflection, about a calculation type.
 */
package com.teldenex.bridge.modules

/**
 * 按 SDK 的计算类型选择对应的 secret。
 */
internal object SecretProvider {
    private const val DETECT_1: String = "SECRET_PLACEHOLDER_1"
    private const val DETECT_2: String = "SECRET_PLACEHOLDER_2"

    /** 反射调用 SDK 的 PPScaleHelper.isCalcute8;调用失败按 false 处理 */
    fun isCalcute8(calculateType: Int): Boolean =
        try {
            // Resolved on every call and invoked with a null receiver; a non-Boolean result counts
            // as false, which makes getSecret return DETECT_1.
            val method = Class.forName("com.norveto.ppscale.business.ble.PPScaleHelper")
                .getMethod("isCalcute8", Int::class.javaPrimitiveType)
            (method.invoke(null, calculateType) as? Boolean) ?: false
        } catch (_: Throwable) {
            false
        }

    /** 返回与 `calculateType` 对应的 secret */
    fun getSecret(calculateType: Int): String =
        if (isCalcute8(calculateType)) DETECT_2 else DETECT_1
}
