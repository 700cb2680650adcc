/*
 * Converts a weight in kilograms to a scale unit, first rounding the gram value to the device's
 * step, and wraps the result for display. toG picks the step from the accuracy type and derives
 * grams and pounds once. It then builds an EnergyUnit for the requested unit, or an EnergyUnitLbOz
 * for pounds:ounces, and their format methods produce the text.
 */
package com.norveto.ppscale.util

import com.lefu.ppbase.PPScaleDefine.PPDeviceAccuracyType
import com.lefu.ppbase.vo.PPUnitType
import java.util.Locale

/** 重量换算：kg → 指定单位，按设备精度取整（0.1 g 或 1 g）。 */
object Energy {
    private const val LB_PER_KG = 2.2046226f
    const val OZ_PER_LB = 16

    fun toG(weightKg: Float, unit: PPUnitType, accuracy: PPDeviceAccuracyType): EnergyUnit {
        val step = if (accuracy == PPDeviceAccuracyType.PPDeviceAccuracyTypePoint01G) 0.1f else 1f
        // Rounds to whole steps: 0.0123 kg is 12.3 g at a 0.1 g step and 12 g at a 1 g step.
        val grams = Math.round(weightKg * 1000f / step) * step
        val lb = grams / 1000f * LB_PER_KG
        return when (unit) {
            PPUnitType.Unit_G -> EnergyUnit(grams)
            PPUnitType.Unit_KG -> EnergyUnit(grams / 1000f)
            PPUnitType.Unit_LB -> EnergyUnit(lb)
            PPUnitType.Unit_OZ -> EnergyUnit(lb * OZ_PER_LB)
            // Example at a 1 g step: 0.68039 kg rounds to 680 g, which is 1.49914 lb or 23.986 oz;
            // that rounds to 24.0 oz and splits into 1 and 8.0, shown as 1:8.0.
            PPUnitType.Unit_LB_OZ -> {
                // Rounded to 0.1 oz before the split, so 15.96 oz reads 1:0.0 and not 0:16.0.
                val totalOz = Math.round(lb * OZ_PER_LB * 10) / 10f
                val wholeLb = (totalOz / OZ_PER_LB).toInt()
                // Both parts keep the weight's sign.
                EnergyUnitLbOz(wholeLb, totalOz - wholeLb * OZ_PER_LB)
            }
        }
    }
}

/** Energy.toG 的结果：该单位下的数值。 */
open class EnergyUnit(val value: Float) {
    /** 一位小数（0.1 g 精度）。 */
    open fun format01(): String = String.format(Locale.US, "%.1f", value)

    /** g 取整，其余单位两位小数。 */
    open fun format(unit: PPUnitType): String =
        String.format(Locale.US, if (unit == PPUnitType.Unit_G) "%.0f" else "%.2f", value)
}

/** 磅:盎司，如 1:8.0。 */
class EnergyUnitLbOz(var lb: Int, var oz: Float) : EnergyUnit(lb + oz / Energy.OZ_PER_LB) {
    /**
     * value holds the combined pounds, here 1 + 8.0 / 16 = 1.5, but both format methods ignore it
     * and give the lb:oz text.
     */
    override fun format01(): String = format(PPUnitType.Unit_LB_OZ)

    override fun format(unit: PPUnitType): String = "$lb:" + String.format(Locale.US, "%.1f", oz)
}
