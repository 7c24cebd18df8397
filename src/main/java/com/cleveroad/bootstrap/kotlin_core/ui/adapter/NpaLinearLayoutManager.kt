/*
 * Provides a LinearLayoutManager that is built from XML attributes and never asks RecyclerView for
 * predictive item animations.
 */
package com.cleveroad.bootstrap.kotlin_core.ui.adapter

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager

class NpaLinearLayoutManager(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) :
    LinearLayoutManager(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Returning false makes RecyclerView skip the predictive pre-layout pass when animating item
     * changes.
     */
    override fun supportsPredictiveItemAnimations(): Boolean {
        return false
    }

}
