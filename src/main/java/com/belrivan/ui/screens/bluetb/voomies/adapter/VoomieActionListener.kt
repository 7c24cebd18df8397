/*
 * Row actions an item view reports: remove, share, checkbox toggle and play.
 */
package com.belrivan.ui.screens.bluetb.voomies.adapter

import com.belrivan.model.VoomieModel

interface VoomieActionListener {
    fun onRemove(voomie: VoomieModel)
    fun onShare(voomie: VoomieModel)
    fun onCheckedChange(voomie: VoomieModel, checked: Boolean)
    fun onPlay(voomie: VoomieModel)
}
