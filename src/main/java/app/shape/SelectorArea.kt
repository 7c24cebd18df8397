/*
 * Two values naming the inside or the outside of a selector.
 */
package app.shape

enum class SelectorArea {
    INSIDE_SELECTOR,
    OUTSIDE_SELECTOR
}
