// Stand-in for the scale SDK (not to be had here): a body-scale reading, the user's profile and the
// body calculation. No maker's formula: only what the reading and profile give plainly (BMI).
package com.lefu.ppbase

import com.lefu.ppbase.vo.PPUnitType

class PPBodyBaseModel(val weight: Double, val unit: PPUnitType, val isPlus: Boolean = true)

class PPUserModel(val height: Int, val age: Int, val sex: Int)

class PPBodyFatModel(base: PPBodyBaseModel, user: PPUserModel, secret: String) {
    val bmi: Double

    init {
        require(secret.isNotBlank()) { "secret is required" }
        val m = user.height / 100.0
        bmi = Math.round(base.weight / (m * m) * 10) / 10.0
    }
}
