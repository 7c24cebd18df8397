/*
 * Maps subscription ids to plan constants, each carrying its display string resource.
 */
package com.belrivan.ui.screens.premium.subscription

import androidx.annotation.StringRes
import com.voomie.videolivewallpaper.R

enum class SubscriptionPlan(val subId: String, @StringRes val stringRes: Int) {
    WEEKLY("weekly_subscription", R.string.weekly_subscription),
    MONTHLY("monthly_subscription", R.string.monthly_subscription),
    YEARLY("yearly_subscription", R.string.yearly_subscription);

    companion object {

        /**
         * Scans values() in declaration order and returns the first match. For example,
         * "monthly_subscription" gives MONTHLY, while a null or unknown id gives null.
         */
        fun fromSubId(sub:String?):SubscriptionPlan? {
            val plans = values()

            val  plan = plans.firstOrNull {
                it.subId == sub
            }

            return plan
        }
    }

}
