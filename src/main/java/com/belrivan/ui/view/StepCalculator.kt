/*
 * Splits a width into 3, 4 or 5 equal parts plus a remainder, picks one split and rescales it to
 * another width.
 */
package com.belrivan.ui.view

/**
 * [StepCalculator.compute] is responsible for computation of
 * [SizeStep] from given `inputWidth` and `maxWidth` with scale
 */
object StepCalculator {
    private val RANGE = 3..5

    private infix fun SizeStep.applyScale(width: Float): SizeStep {
        val scale = width / total
        this.scale = scale
        // Example: total 14, factor 3, count 2 and width 28 give scale 2, offset 6 and extra 4.
        offset = factor * scale
        extra = count * scale
        return this
    }

    private fun buildSteps(inputWidth: Float): List<SizeStep> {
        return mutableListOf<SizeStep>().apply {
            RANGE.forEach { option ->
                val modulo = inputWidth % option.toFloat()
                val length = inputWidth - modulo

                // Skips a divisor larger than the width, so an inputWidth below 3 makes compute
                // return null.
                if (!(length > 0)) return@forEach

                val ratio = length / option

                add(SizeStep().apply {
                    this.length = length
                    this.ratio = length / ratio
                    this.factor = ratio.toInt()
                    total = inputWidth
                    count = modulo
                    index = option
                })
            }
        }
    }

    private fun pickBest(steps: List<SizeStep>): SizeStep {
        return steps.fold(steps.last()) { best, step ->
            if (step.count == 0f || best.step > step.count - step.factor) {
                step
            } else {
                best
            }
        }
    }

    /**
     * Computes [SizeStep] from given `inputWidth`, scaled to `maxWidth`.
     * Returns null when no step can be built from `inputWidth`.
     */
    fun compute(inputWidth: Float, maxWidth: Float): SizeStep? {
        val steps = buildSteps(inputWidth)
        return if (steps.isEmpty())
            null
        else
            pickBest(steps) applyScale maxWidth
    }
}
