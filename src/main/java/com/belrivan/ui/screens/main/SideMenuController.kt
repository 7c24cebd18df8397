/*
 * Styles and dispatches taps on seven side-menu rows found in the window's content view. The
 * constructor looks up each row container, records its default icon, and passes the containers to
 * setTouchListener. A touch-down resets every row, then paints the touched one with its selected
 * icon, text color and background. A touch-up maps the row's id to a MenuItem, hands it to
 * clickListener and resets every row again. A cancel only resets.
 */
package com.belrivan.ui.screens.main

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import com.belrivan.media.getColorValue
import com.belrivan.media.setTouchListener
import com.voomie.videolivewallpaper.R

class SideMenuController(
	window: Window,
	private val clickListener: (MenuItem) -> Unit
) : View.OnTouchListener {
	
	enum class MenuItem {
		FEED_BACK, FAQ, HOW_TO, EXPLAINED, TERMS, LANGUAGE, SUBSCRIPTIONS
	}
	
	/**
	 * Maps each row container to its default icon for resetAllItems. A row missing from the layout
	 * is stored under the null key, so several missing rows share one entry. styleItem skips a
	 * null container, so that entry has no effect.
	 */
	private val defaultIcons: HashMap<ViewGroup?, Int> = HashMap()
	private var explainedContainer: ViewGroup? = null
	private var videoTutorialContainer: ViewGroup? = null
	private var feedbackContainer: ViewGroup? = null
	private var termsContainer: ViewGroup? = null
	private var faqContainer: ViewGroup? = null
	private var languageContainer: ViewGroup? = null
	private var subscriptionsContainer: ViewGroup? = null
	
	init {
		val decorView = window.decorView
		// If the content view is not found, every container stays null and no row is ever styled.
		decorView.findViewById<ViewGroup>(android.R.id.content)?.let { root ->
			explainedContainer = root.findViewById(R.id.llExplained)
			videoTutorialContainer = root.findViewById(R.id.llVideoTutorial)
			feedbackContainer = root.findViewById(R.id.llFeedBack)
			termsContainer = root.findViewById(R.id.llTerms)
			faqContainer = root.findViewById(R.id.llFAQ)
			languageContainer = root.findViewById(R.id.llLanguage)
			subscriptionsContainer = root.findViewById(R.id.llSubscriptions)
		}
		defaultIcons[feedbackContainer] = R.drawable.ic_feedback_menu_def
		defaultIcons[explainedContainer] = R.drawable.ic_camera_menu_def
		defaultIcons[faqContainer] = R.drawable.ic_question_menu_def
		defaultIcons[videoTutorialContainer] = R.drawable.ic_video_tutorial_def
		defaultIcons[termsContainer] = R.drawable.ic_shield_menu_def
		defaultIcons[languageContainer] = R.drawable.ic_earth_gray_def
		defaultIcons[subscriptionsContainer] = R.drawable.ic_subscriptions_menu_def
		setTouchListener(
			feedbackContainer,
			faqContainer,
			explainedContainer,
			videoTutorialContainer,
			termsContainer,
			languageContainer,
			subscriptionsContainer
		)
	}
	
	private fun resetAllItems() {
		for ((key, value) in defaultIcons) {
			styleItem(
				key,
				value,
				getColorValue(R.color.text_menu_default),
				0
			)
		}
	}
	
	/**
	 * Any id other than the seven row ids falls back to MenuItem.FAQ.
	 */
	private fun getItemForView(v: View): MenuItem {
		return when (v.id) {
			R.id.llFeedBack -> {
				MenuItem.FEED_BACK
			}
			R.id.llFAQ -> {
				MenuItem.FAQ
			}
			R.id.llVideoTutorial -> {
				MenuItem.HOW_TO
			}
			R.id.llExplained -> {
				MenuItem.EXPLAINED
			}
			R.id.llTerms -> {
				MenuItem.TERMS
			}
			R.id.llLanguage -> {
				MenuItem.LANGUAGE
			}
			R.id.llSubscriptions -> {
				MenuItem.SUBSCRIPTIONS
			}
			else -> {
				MenuItem.FAQ
			}
		}
	}
	
	/**
	 * Expects child 0 of the container to be the icon ImageView and child 1 the label TextView; a
	 * child of another type is left unchanged. Returns true only when the icon was set. The
	 * background of 0 passed by resetAllItems is a fully transparent color.
	 */
	private fun styleItem(
		container: ViewGroup?,
		imageSrc: Int,
		textColor: Int,
		background: Int
	): Boolean {
		if (container != null) {
			container.setBackgroundColor(background)
			(container.getChildAt(1) as? TextView)?.setTextColor(textColor)
			(container.getChildAt(0) as? ImageView)?.let { imageView ->
				imageView.setImageResource(imageSrc)
				return true
			}
		}
		return false
	}
	
	/**
	 * Resetting first keeps at most one row looking selected.
	 */
	private fun selectItem(container: ViewGroup?, imageSrc: Int) {
		resetAllItems()
		styleItem(
			container,
			imageSrc,
			getColorValue(R.color.text_menu_selected),
			getColorValue(R.color.bg_menu_item_selected)
		)
	}
	
	private fun highlightOnTouch(v: View) {
		when (v.id) {
			R.id.llFeedBack -> {
				selectItem(feedbackContainer, R.drawable.ic_feedback_menu_selected)
			}
			R.id.llVideoTutorial -> {
				selectItem(videoTutorialContainer, R.drawable.ic_video_tutorial_selected)
			}
			R.id.llFAQ -> {
				selectItem(faqContainer, R.drawable.ic_question_menu_selected)
			}
			R.id.llExplained -> {
				selectItem(explainedContainer, R.drawable.ic_camera_menu_selected)
			}
			R.id.llTerms -> {
				selectItem(termsContainer, R.drawable.ic_shield_menu_selected)
			}
			R.id.llLanguage -> {
				selectItem(languageContainer, R.drawable.ic_earth_gray_16_dp_selected)
			}
			R.id.llSubscriptions -> {
				selectItem(subscriptionsContainer, R.drawable.ic_subscriptions_menu_selected)
			}
		}
	}
	
	/**
	 * On ACTION_UP the listener runs before the rows are reset. Returning false leaves the event
	 * to the view's own touch handling.
	 */
	override fun onTouch(v: View, event: MotionEvent): Boolean {
		when (event.action) {
			MotionEvent.ACTION_UP -> {
				clickListener(getItemForView(v))
				resetAllItems()
			}
			MotionEvent.ACTION_CANCEL -> resetAllItems()
			MotionEvent.ACTION_DOWN -> {
				highlightOnTouch(v)
			}
		}
		return false
	}
	
	companion object
}
