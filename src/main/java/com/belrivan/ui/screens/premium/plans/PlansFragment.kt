/*
 * Shows the subscription plans on offer and runs Google Play Billing purchases and plan changes
 * for them. On view creation it connects the billing client. A successful setup checks
 * subscription support, queries details for every SubscriptionPlan id, and posts the rows to the
 * adapter, with the stored plan (or yearly by default) flagged. Picking a plan leaves only that
 * row enabled, and the buy and change buttons launch the billing flow with that row's details.
 * Purchase updates come back through the listener, which stores premium state in AppPrefs, hides
 * both buttons and acknowledges the purchase, while billing failures become a dialog that sets the
 * ads timer on.
 */
package com.belrivan.ui.screens.premium.plans

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.material.button.MaterialButton
import com.belrivan.ads.AdManager
import com.belrivan.analytics.AnalyticsEvent
import com.belrivan.analytics.AnalyticsTracker
import com.belrivan.viewmodel.BasePermissionFragment
import com.belrivan.media.setHiddenState
import com.belrivan.model.Flagged
import com.belrivan.billing.model.PlanModel
import com.belrivan.prefs.AppPrefs
import com.belrivan.ui.screens.main.MainActivity
import com.belrivan.ui.screens.premium.subscription.SubscriptionPlan
import com.voomie.videolivewallpaper.R
import app.ext.hide

/**
 * Serves as its own click listener for both buttons and as the adapter's plan selection callback,
 * so one instance holds the billing client and the list state for the screen.
 */
class PlansFragment : BasePermissionFragment<PlansViewModel>(), PlanSelectionListener, View.OnClickListener {
    
    override val layoutId: Int
        get() = R.layout.fragment_plans
    
    override val viewModelClass: Class<PlansViewModel>
        get() = PlansViewModel::class.java
    
    override val hasToolbar: Boolean
        get() = true
    
    override val navigationIcon: Int?
        get() = R.drawable.ic_back_arrow_dark_24dp
    
    override val toolbarId: Int
        get() = R.id.toolbar
    
    override val titleRes: Int
        get() = R.string.voomie_premium
    
    companion object Factory {
        
        /**
         * Every SubscriptionPlan constant; their subIds form the SKU list queried in
         * buildPlansQueryParams.
         */
        private val PLANS = SubscriptionPlan.values()
        
        fun createInstance() = PlansFragment().apply {
            arguments = Bundle()
        }
    }
    
    /**
     * Every purchase update from the client lands here, whether it comes from a new purchase or
     * from a plan change.
     */
    private val purchasesListener = PurchasesUpdatedListener { billingResult, purchases ->
        handlePurchases(billingResult, purchases)
    }
    
    /**
     * Built on first use from the hosting activity; if there is no activity at that moment, lazy
     * keeps the null, and every later billing call through ?. then does nothing.
     */
    private val billingClient by lazy {
        activity?.let {
            BillingClient.newBuilder(it)
                    .setListener(purchasesListener)
                    .enablePendingPurchases()
                    .build()
        }
    }
    
    /**
     * Needs an attached context, so it is first touched in onViewCreated; the fragment passes
     * itself as the PlanSelectionListener.
     */
    private val plansAdapter by lazy {
        PlanAdapter(requireContext(), this)
    }
    
    /**
     * Treats any non-OK response as having no purchases, and uses only the first PURCHASED entry,
     * so pending entries lead to the ads timer branch.
     */
    private fun handlePurchases(billingResult: BillingResult, list: MutableList<Purchase>?) {
        
        val purchases = if (BillingClient.BillingResponseCode.OK == billingResult.responseCode) {
            list
        } else null
        
        // null when there is no purchased item or no view to post to
        val isFinished = purchases?.firstOrNull { Purchase.PurchaseState.PURCHASED == it.purchaseState }?.let { purchase ->
            
            AppPrefs.isPremiumVersion = true
            
            // fromSubId returns a nullable plan, as onSkuDetailsLoaded shows, so an unknown first
            // SKU stores null as the current plan.
            AppPrefs.currentSubscriptionType = SubscriptionPlan.fromSubId(purchase.skus.first())
            // A token is stored only when none is set yet; launchPlanChange reads this value as
            // the subscription to replace.
            if (AppPrefs.currentPurchaseToken.isNullOrBlank())
                AppPrefs.currentPurchaseToken = purchase.purchaseToken
            
            // Button changes and the acknowledgement go through the view's message queue; with no
            // view nothing is posted, and the ads timer branch below runs.
            view?.post {
                finishPurchase(purchase)
            }
        }
        
        // Reached on an error, a cancel, an empty list, a list with only pending purchases, or a
        // missing view.
        if (isFinished == null) {
            AppPrefs.isAdsTimerOn = true
        }
    }
    
    /**
     * Hiding both buttons and dropping their listeners stops a second billing flow from being
     * started on this screen.
     */
    private fun finishPurchase(purchase: Purchase) {
        view?.findViewById<MaterialButton>(R.id.bChangePlan)?.run {
            hide()
            setOnClickListener(null)
        }
        
        view?.findViewById<MaterialButton>(R.id.bBuyPremium)?.run {
            hide()
            setOnClickListener(null)
        }
        
        acknowledgePurchase(purchase)
    }
    
    private fun showBillingError(responseCode: Int) {
        // Codes outside this list, such as OK, give null and return without a dialog. Both dialog
        // buttons set the ads timer, and cancelable false leaves those buttons as the only way
        // out.
        val message: Int = when (responseCode) {
            BillingClient.BillingResponseCode.DEVELOPER_ERROR    -> R.string.developer_error
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> R.string.billing_unavailable
            BillingClient.BillingResponseCode.USER_CANCELED       -> R.string.user_canceled
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> R.string.service_unavailable
            BillingClient.BillingResponseCode.ERROR              -> R.string.billing_error
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE  -> R.string.item_unavailable
            
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> R.string.item_already_owned
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED     -> R.string.item_not_owned
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> R.string.service_disconnected
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT     -> R.string.service_timeout
            
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> R.string.feature_not_supported
            else -> null
        } ?: return
        showAlertDialog(message, cancelable = false, positiveFun = {
            AppPrefs.isAdsTimerOn = true
        }, negativeFun = {
            AppPrefs.isAdsTimerOn = true
        })
    }
    
    /**
     * A null client gives false with no dialog; a non-OK result shows its error dialog and also
     * gives false.
     */
    private fun hasSubscriptionSupport(): Boolean {
        val result = billingClient?.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        val hasSupport = result?.responseCode == BillingClient.BillingResponseCode.OK
        if (hasSupport.not() && result != null) {
            showBillingError(result.responseCode)
        }
        return hasSupport
    }
    
    /**
     * Uses the first enabled row, which onPlanSelected keeps to one; with no enabled row or no
     * details it returns after only logging the event.
     */
    private fun launchPremiumPurchase() {
        AnalyticsTracker.logEvent(AnalyticsEvent.SUBSCRIPTIONS_BY_PREMIUM)
        val skuDetailsParams = plansAdapter.allItems.firstOrNull { it.enabled }?.value?.skuDetails ?: return
        val billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetailsParams)
                .build()
        launchBillingFlow(billingFlowParams)
    }
    
    private fun launchPlanChange() {
        AnalyticsTracker.logEvent(AnalyticsEvent.SUBSCRIPTIONS_CHANGE_PLAN)
        val skuDetailsParams = plansAdapter.allItems.firstOrNull { it.enabled }?.value?.skuDetails ?: return
        // Without a stored token there is nothing to replace, so the change is dropped with no
        // message.
        val oldPurchaseToken = AppPrefs.currentPurchaseToken ?: return
        // DEFERRED proration makes the new plan take effect when the current one renews, not at
        // once.
        val billingFlowParams = BillingFlowParams.newBuilder()
                .setSubscriptionUpdateParams(
                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldSkuPurchaseToken(oldPurchaseToken)
                                .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.DEFERRED)
                                .build()
                )
                .setSkuDetails(skuDetailsParams)
                .build()
        launchBillingFlow(billingFlowParams)
    }
    
    /**
     * An already acknowledged purchase skips both the call and the success dialog, so the user
     * stays here with the buttons hidden.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        if (purchase.isAcknowledged.not()) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                onAcknowledged(billingResult)
            }
        }
    }
    
    /**
     * Confirming resets AdManager and restarts MainActivity with clear-top, leaving this screen.
     */
    private fun onAcknowledged(billingResult: BillingResult) {
        showAlertDialog(R.string.billing_ok, cancelable = false, positiveFun = {
            AdManager.reset()
            MainActivity.startClearTop(context)
        })
    }
    
    /**
     * Only an OK setup goes on to loadPlans; a later disconnect shows the disconnected message.
     */
    private fun startBillingConnection() {
        billingClient?.startConnection(object : BillingClientStateListener {
            
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    loadPlans()
                } else {
                    showBillingError(billingResult.responseCode)
                }
            }
            
            override fun onBillingServiceDisconnected() {
                showBillingError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
            }
        })
    }
    
    /**
     * Returns the builder, so the caller must call build(); every plan id is queried as a
     * subscription SKU.
     */
    private fun buildPlansQueryParams(): SkuDetailsParams.Builder {
        return SkuDetailsParams.newBuilder()
                .setSkusList(PLANS.map { it.subId })
                .setType(BillingClient.SkuType.SUBS)
    }
    
    private fun loadPlans() {
        // hasSubscriptionSupport may already have shown its own error dialog when this returns.
        if(billingClient == null || hasSubscriptionSupport().not()) return
        billingClient?.querySkuDetailsAsync(buildPlansQueryParams().build()) { billingResult, skuDetails ->
            onSkuDetailsLoaded(billingResult, skuDetails)
        }
    }
    
    /**
     * A non-OK code or a null list ends in showBillingError; an OK code with a null list maps to
     * no dialog, so nothing is shown.
     */
    private fun onSkuDetailsLoaded(billingResult: BillingResult, skuDetails: MutableList<SkuDetails>?) {
        val skuDetailsList = if (BillingClient.BillingResponseCode.OK == billingResult.responseCode) {
            skuDetails
        } else null
        
        val isPosted = if (skuDetailsList != null) {
            val plans by lazy { ArrayList<Flagged<PlanModel>>() }
            skuDetailsList.forEach { skuDetail ->
                val subsType = SubscriptionPlan.fromSubId(skuDetail.sku) ?: return@forEach
                val planModel = PlanModel(subsType, skuDetails = skuDetail)
                // With no stored plan the yearly row starts flagged; with MONTHLY stored, only the
                // monthly row is flagged, and if that SKU is missing from the results no row is
                // enabled and buying does nothing.
                val currentPlanType = AppPrefs.currentSubscriptionType ?: SubscriptionPlan.YEARLY // DEFAULT
                plans.add(Flagged(planModel, subsType == currentPlanType))
            }
            // Orders rows by SubscriptionPlan declaration order instead of the order the query
            // returns.
            if (plans.size > 1) plans.sortBy { it.value.subsType.ordinal }
            // If the view is gone, isPosted is null, so showBillingError receives the OK code and
            // shows no dialog.
            view?.post {
                plansAdapter.replaceItems(plans)
            }
        } else null
        
        if (isPosted == null) {
            showBillingError(billingResult.responseCode)
        }
    }
    
    /**
     * Returns without launching when there is no activity or client; only the launch response is
     * checked here, and the purchase outcome arrives later through purchasesListener.
     */
    private fun launchBillingFlow(params: BillingFlowParams) {
        val activity = activity ?: return
        val billingClient = billingClient ?: return
        val billingResponse = billingClient.launchBillingFlow(activity, params)
        if (billingResponse.responseCode != BillingClient.BillingResponseCode.OK) {
            showBillingError(billingResponse.responseCode)
        }
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Touching plansAdapter here creates it with the attached context before billing can post
        // rows to it.
        setupRecyclerView(requireView().findViewById<RecyclerView>(R.id.rvPlans), plansAdapter)
        
        startBillingConnection()
        
        // The buy button's state and listener both follow the stored plan: with none it gets this
        // fragment as listener, otherwise it has no listener.
        requireView().findViewById<MaterialButton>(R.id.bBuyPremium).run {
            val currentSubscription = AppPrefs.currentSubscriptionType
            
            val isBuyEnabled = currentSubscription == null
            setHiddenState(isBuyEnabled)
            setOnClickListener(if (isBuyEnabled) this@PlansFragment else null)
        }
    }
    
    override fun onResume() {
        super.onResume()
        // Logged on every resume, not only on the first display.
        AnalyticsTracker.logEvent(AnalyticsEvent.SUBSCRIPTIONS_SCREEN_OPENED)
    }
    
    override fun onClick(v: View?) {
        // Only the two billing buttons route here; other ids are ignored.
        when(v?.id) {
            R.id.bChangePlan -> launchPlanChange()
            R.id.bBuyPremium -> launchPremiumPurchase()
        }
    }
    
    override fun onPlanSelected(plan: Flagged<PlanModel>) {
        // Enables only the chosen row and disables all others, then redraws the whole list.
        plansAdapter.allItems.forEach {
            when {
                it != plan && it.enabled -> it.enabled = false
                it == plan && it.enabled.not() -> it.enabled = true
            }
        }
        plansAdapter.notifyDataSetChanged()
        // With MONTHLY stored, choosing YEARLY gives true; choosing MONTHLY, or having no stored
        // plan, gives false and leaves the change button with no listener.
        val canChangePlan = AppPrefs.currentSubscriptionType.let { it != null && it != plan.value.subsType }
        requireView().findViewById<MaterialButton>(R.id.bChangePlan).run {
            setHiddenState(canChangePlan)
            setOnClickListener(if (canChangePlan) this@PlansFragment else null)
        }
        // Used as an expression, this when must cover every SubscriptionPlan, so a new constant
        // needs a branch here to compile.
        val analyticsEvent = when (plan.value.subsType) {
            SubscriptionPlan.WEEKLY -> AnalyticsEvent.SUBSCRIPTIONS_WEEKLY_SELECTED
            SubscriptionPlan.MONTHLY -> AnalyticsEvent.SUBSCRIPTIONS_MONTHLY_SELECTED
            SubscriptionPlan.YEARLY -> AnalyticsEvent.SUBSCRIPTIONS_YEARLY_SELECTED
        }
        AnalyticsTracker.logEvent(analyticsEvent)
    }
}
