// Stand-in for the scale SDK (not to be had here): a kitchen-scale reading.
package com.norveto.ppscale.vo

import com.lefu.ppbase.vo.PPUnitType

/** lfWeightKg is unsigned; thanZero is 0 for a negative reading, 1 otherwise. */
class LFFoodScaleGeneral(val lfWeightKg: Double, val thanZero: Int, val unit: PPUnitType?)
