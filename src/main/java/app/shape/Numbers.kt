/*
 * Float constants for zero and one, used by the shape drawing code.
 */
package app.shape

const val ZERO = 0f

const val ONE = 1f
