/*
 * Callback a grid row uses to report a tapped movie to its owner.
 */
package com.belrivan.ui.screens.bluetb.selectmove.adapter

import com.belrivan.model.MoveModel

interface MovieClickListener {
    fun onMoveClicked(model: MoveModel)
}
