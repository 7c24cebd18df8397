/*
 * Tests the premium flow and how MainActivity reacts to the paid flag. Opening the plans shows
 * PlansFragment with the buy button, and because billing is unavailable under Robolectric an error
 * dialog appears and the preferences stay unpaid. A subscriber choosing another plan is offered
 * the change button. In the plan list only the yearly plan carries the best-value badge. With the
 * paid flag set, MainActivity hides its premium prompt and banner, loads no ad and has no ad
 * manager.
 */
package com.belrivan.ui.screens.premium

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.android.billingclient.api.SkuDetails
import com.belrivan.VApp
import com.belrivan.billing.model.PlanModel
import com.belrivan.model.Flagged
import com.belrivan.prefs.AppPrefs
import com.belrivan.ui.screens.main.MainActivity
import com.belrivan.ui.screens.premium.plans.PlanAdapter
import com.belrivan.ui.screens.premium.plans.PlanSelectionListener
import com.belrivan.ui.screens.premium.plans.PlansFragment
import com.belrivan.ui.screens.premium.subscription.SubscriptionPlan
import com.google.android.gms.ads.AdView
import com.voomie.videolivewallpaper.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PremiumActivityTest {
    /**
     * A plain activity that only captures the intent PremiumActivity.start sends.
     */
    private val caller = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun plansWithBillingUnavailableShowTheMessageAndStayUnpaid() {
        PremiumActivity.start(caller)
        val activity = Robolectric.buildActivity(PremiumActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        activity.findViewById<View>(R.id.premiumButton).performClick()
        // Lets the fragment transaction and the billing setup callbacks run before checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.flContainer) is PlansFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bBuyPremium).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bChangePlan).visibility)

        // The billing-unavailable message is expected in the latest dialog, and no paid state or
        // subscription type may be written.
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals(activity.getString(R.string.billing_unavailable), message.text.toString())
        assertFalse(AppPrefs.isPremiumVersion)
        assertEquals(null, AppPrefs.currentSubscriptionType)

        // a subscriber (set here by the test) picking another plan is offered the change
        AppPrefs.currentSubscriptionType = SubscriptionPlan.MONTHLY
        (activity.supportFragmentManager.findFragmentById(R.id.flContainer) as PlansFragment).onPlanSelected(plan(SubscriptionPlan.YEARLY))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bChangePlan).visibility)
    }

    /**
     * Wraps a PlanModel built from minimal SKU JSON, with the plan's subId as productId and type
     * subs, in a Flagged with the flag false.
     */
    private fun plan(p: SubscriptionPlan) = Flagged(PlanModel(p, SkuDetails("""{"productId":"${p.subId}","type":"subs"}""")), false)

    @Test
    fun onlyTheYearlyPlanShowsTheBestValueBadge() {
        val adapter = PlanAdapter(caller, object : PlanSelectionListener {
            override fun onPlanSelected(item: Flagged<PlanModel>) {}
        })
        // One plan per enum value in declaration order; the expected badges assume three values
        // with YEARLY third.
        val plans = SubscriptionPlan.values().map { plan(it) }
        adapter.replaceItems(plans)
        val badges = plans.indices.map { i ->
            adapter.createViewHolder(FrameLayout(caller), 0).also { adapter.bindViewHolder(it, i) }
                .itemView.findViewById<View>(R.id.tvBestValue).visibility
        }
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), badges)
    }

    @Test
    fun premiumSetByTheTestHidesThePromptsAndRequestsNoAd() {
        // Runs unpaid first, then paid, building a fresh MainActivity each time.
        for (paid in listOf(false, true)) {
            AppPrefs.isPremiumVersion = paid // only test code sets a paid state
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val ad = main.findViewById<AdView>(R.id.adView)
            assertEquals(if (paid) View.GONE else View.VISIBLE, main.findViewById<View>(R.id.tvGetPremium).visibility)
            assertEquals(if (paid) View.GONE else View.VISIBLE, ad.visibility)
            // An ad loads only when unpaid, and the ad manager is null only when paid.
            assertEquals(!paid, ad.isLoading)
            assertEquals(paid, VApp.instance.adManager == null)
        }
    }
}
