/*
 * Lets FaqViewHolder report a toggle after it has flipped the item's opened flag.
 */
package com.belrivan.ui.screens.bluetb.faq.adapter

import com.belrivan.model.ClarificationModel

interface FaqItemClickListener {

    fun onItemToggled(item: ClarificationModel)
}
