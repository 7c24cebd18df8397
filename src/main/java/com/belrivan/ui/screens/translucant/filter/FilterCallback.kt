/*
 * Receives the filter entry, with its flag, that was tapped in the list.
 */
package com.belrivan.ui.screens.translucant.filter

import com.belrivan.model.Flagged
import com.belrivan.editor.model.Filter

interface FilterCallback {
    fun onItemClick(item: Flagged<Filter>)
}
