package com.belrivan.model

data class VoomieModel(
    val path: String? = null,
    var duration: Long? = null,
    var date: Long? = null
) {
    /**
     * Declared outside the constructor, so isSelected is left out of equals, hashCode, copy and
     * toString.
     */
    var isSelected : Boolean = false
}
