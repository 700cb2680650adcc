/*
 * Turns a food-scale weight in kg into a signed display string in the reading's unit, converting
 * through Energy.toG with a device accuracy type. Both overloads negate the weight for a
 * non-positive reading, then format with format01 for the 0.01 g accuracy type or format(unit)
 * otherwise, putting at most one minus sign in front.
 */
package com.norveto.ppscale.util

import com.lefu.ppbase.PPDeviceModel
import com.lefu.ppbase.PPScaleDefine.PPDeviceAccuracyType
import com.lefu.ppbase.vo.PPUnitType
import com.norveto.ppscale.vo.LFFoodScaleGeneral
import kotlin.math.abs

object UnitUtils {

    fun getValue(foodScaleGeneral: LFFoodScaleGeneral, deviceModel: PPDeviceModel?): String {
        var weightKg = foodScaleGeneral.lfWeightKg.toFloat()
        // A thanZero of 0 marks a negative reading; any other value keeps the weight positive.
        if (foodScaleGeneral.thanZero == 0) {
            weightKg *= -1F
        }
        val unit = foodScaleGeneral.unit
        var unitWeight: String
        if (deviceModel?.deviceAccuracyType == PPDeviceAccuracyType.PPDeviceAccuracyTypePoint01G) {
            // The unit must be non-null here and below, or the !! throws.
            unitWeight = Energy.toG(weightKg, unit!!, deviceModel.deviceAccuracyType).format01()
        } else {
            val deviceAccuracyType =
                deviceModel?.deviceAccuracyType ?: PPDeviceAccuracyType.PPDeviceAccuracyTypePoint01G
            val convert = Energy.toG(weightKg, unit!!, deviceAccuracyType)
            var isComplement = false
            // Negative lb and oz parts each lose their sign, and a single leading minus is added
            // after formatting.
            if (convert is EnergyUnitLbOz) {
                if (convert.oz < 0F) {
                    convert.oz = abs(convert.oz)
                    isComplement = true
                }

                if (convert.lb < 0) {
                    convert.lb = abs(convert.lb)
                    isComplement = true
                }
            }
            unitWeight = convert.format(unit)
            if (isComplement) {
                unitWeight = "-$unitWeight"
            }
        }
        return unitWeight
    }

    fun getValue(
        weight: Double,
        unit: PPUnitType,
        isPlus: Boolean,
        deviceAccuracyType: Int?
    ): String {
        var unitWeight: String
        var weightKg = weight.toFloat()
        if (!isPlus) {
            weightKg *= -1F
        }
        // The Int is used as an index into values(), so it must lie within the enum's range.
        val accuracyType = PPDeviceAccuracyType.values()[
            deviceAccuracyType ?: PPDeviceAccuracyType.PPDeviceAccuracyTypePoint01G.type
        ]
        if (accuracyType == PPDeviceAccuracyType.PPDeviceAccuracyTypePoint01G) {//g模式
            unitWeight = Energy.toG(weightKg, unit, accuracyType).format01()
            // Negative weight: prepend the minus sign if the formatted value lacks it
            if (unitWeight != "0.0" && weight != 0.0 && !isPlus && !unitWeight.contains("-"))
                unitWeight = "-$unitWeight"
        } else {
            val convert = Energy.toG(weightKg, unit, accuracyType)
            // Here the minus comes only from isPlus, not from which lb or oz parts were negative.
            if (convert is EnergyUnitLbOz) {
                if (convert.oz < 0F) {
                    convert.oz = abs(convert.oz)
                }
                if (convert.lb < 0) {
                    convert.lb = abs(convert.lb)
                }
            }
            unitWeight = convert.format(unit)
            // Negative weight: prepend the minus sign if the formatted value lacks it
            if (unitWeight != "0.0" && weight != 0.0 && !isPlus && !unitWeight.contains("-"))
                unitWeight = "-$unitWeight"
        }
        return unitWeight
    }
}
