/*
 * Callback through which PlanAdapter reports the tapped plan row.
 */
package com.belrivan.ui.screens.premium.plans

import com.belrivan.model.Flagged
import com.belrivan.billing.model.PlanModel

interface PlanSelectionListener {

    fun onPlanSelected(item: Flagged<PlanModel>)
}
