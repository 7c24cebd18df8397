/*
 * Mutable holder that StepCalculator fills with a chosen step, then rescales to a width.
 */
package com.belrivan.ui.view

class SizeStep {
    var index: Int? = null
    var total: Float = 0f
    var count: Float = 0f
    var ratio: Float? = null
    var length: Float = 0f
    var step: Float = 0f
    var factor: Int = 1
    var offset: Float = 0f
    var extra: Float = 0f
    var scale: Float = 0f
}
