/*
 * Implemented by FaqFragment so FaqAdapter can have a row refreshed and scrolled to.
 */
package com.belrivan.ui.screens.bluetb.faq.adapter

interface FaqScrollCallback {

    fun notifyItemAndScroll(position: Int)
}
