/*
 * Shows Flagged<PlanModel> items as item_subscription_plan rows, starting from an empty list. Each
 * view holder gets the adapter itself as its callback. A row tap then goes from holder to
 * adapter.onPlanSelected and on to the outside listener, which is held only weakly. If that
 * listener has been collected, taps are silently dropped.
 */
package com.belrivan.ui.screens.premium.plans

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cleveroad.bootstrap.kotlin_core.ui.adapter.BaseListAdapter
import com.belrivan.media.setHiddenState
import com.belrivan.model.Flagged
import com.belrivan.billing.model.PlanModel
import com.belrivan.ui.screens.premium.subscription.SubscriptionPlan
import com.voomie.videolivewallpaper.R
import java.lang.ref.WeakReference

class PlanAdapter(context: Context, callback: PlanSelectionListener) :
    BaseListAdapter<Flagged<PlanModel>, PlanAdapter.PlanViewHolder>(context, emptyList()),
    PlanSelectionListener {

    /**
     * The weak reference keeps the adapter from holding the listener alive.
     */
    private val callbackRef: WeakReference<PlanSelectionListener> = WeakReference(callback)
    override fun onPlanSelected(item: Flagged<PlanModel>) {
        callbackRef.get()?.onPlanSelected(item)
    }

    override fun onBindViewHolder(holder: PlanViewHolder, position: Int) {

        holder.bind(getItem(position))
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlanViewHolder {

        // The adapter passes itself so the weak-reference forwarding applies. The row is inflated
        // with attachToRoot false because RecyclerView attaches it itself.
        return PlanViewHolder.factory.create(layoutInflater, parent, this)
    }

    class PlanViewHolder private constructor(
        view: View,
        val callback: PlanSelectionListener?
    ) : RecyclerView.ViewHolder(view) {

        fun bind(item: Flagged<PlanModel>) {

            val planModel = item.value
            itemView.findViewById<TextView>(R.id.tvPlanTitle).setText(planModel.subsType.stringRes)

            // The Flagged enabled flag affects only the selection label, not the row's
            // clickability.
            itemView.findViewById<TextView>(R.id.tvPlanSelection).isEnabled = item.enabled
            
            val bestValueView = itemView.findViewById<TextView>(R.id.tvBestValue)
            val visibleBestValue = planModel.subsType == SubscriptionPlan.YEARLY
            
            // The flag is true only for YEARLY plans, and setHiddenState decides the badge
            // visibility from it.
            bestValueView.setHiddenState(visibleBestValue)

            // The listener is set again on every bind so that a recycled row reports its current
            // item.
            itemView.setOnClickListener { callback?.onPlanSelected(item) }

        }

        companion object factory {

            fun create(
                inflater: LayoutInflater,
                group: ViewGroup?,
                callback: PlanSelectionListener?
            ): PlanViewHolder = PlanViewHolder(
                inflater.inflate(
                    R.layout.item_subscription_plan,
                    group,
                    false
                ), callback
            )

        }
    }


}
