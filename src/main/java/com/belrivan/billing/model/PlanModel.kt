package com.belrivan.billing.model

import com.android.billingclient.api.SkuDetails
import com.belrivan.ui.screens.premium.subscription.SubscriptionPlan

/**
 * Plan model.
 *
 * Keeps the item to sell - the SkuDetails - together with the type
 * of subscription contained in it.
 */
data class PlanModel (val subsType: SubscriptionPlan,
                      val skuDetails: SkuDetails)
