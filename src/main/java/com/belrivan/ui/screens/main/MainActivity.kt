package com.belrivan.ui.screens.main

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.belrivan.analytics.AnalyticsEvent
import com.belrivan.analytics.AnalyticsTracker
import com.belrivan.filter.LanguageType
import com.belrivan.filter.TutorialVideo
import com.belrivan.fcm.FCMService
import com.belrivan.prefs.AppPrefs
import com.belrivan.media.extractAssetVideosAsync
import com.belrivan.media.getColorValue
import com.belrivan.media.isHttpUrl
import com.belrivan.media.logDebug
import com.belrivan.media.setVisibleState
import com.belrivan.ui.screens.bluetb.BlueToolbarActivity
import com.belrivan.ui.screens.fullscreen.FullScreenActivity
import com.belrivan.ui.screens.main.home.HomeCallbacks
import com.belrivan.ui.screens.main.home.HomeFragment
import com.belrivan.ui.screens.premium.PremiumActivity
import com.belrivan.viewmodel.BaseActivity
import com.voomie.videolivewallpaper.R

/**
 * Hosts the home fragment and side drawer, and opens links passed in the launch or new intent
 * under FCMService.urlExtraKey.
 */
class MainActivity : BaseActivity<MainViewModel>(), HomeCallbacks,
		View.OnClickListener {
	
	override val viewModelClass: Class<MainViewModel>
		get() = MainViewModel::class.java
	
	override val containerId: Int
		get() = R.id.clContainer
	
	override val layoutId: Int
		get() = R.layout.activity_main
	
	override val useBackNavigation: Boolean
		get() = true
	
	override fun onBackPressed() {
		// Back first closes an open drawer; only with the drawer shut does it leave the screen.
		if (findViewById<DrawerLayout>(R.id.drawerLayout)
						.isDrawerOpen(GravityCompat.START)) {
			closeDrawer()
		} else {
			super.onBackPressed()
		}
	}
	
	/**
	 * Перемещает пользователя на экран общих условий использования
	 */
	private fun openTermsScreen() {
		AnalyticsTracker.logEvent(AnalyticsEvent.MENU_TERMS)
		BlueToolbarActivity.start(
				this,
				BlueToolbarActivity.ScreenType.TERMS_SCREEN
		)
	}
	
	/**
	 * Выполняет действие, если обе проверки пройдены успешно
	 * */
	private fun runWithPermissions(onSuccess: () -> Unit) {
		// Storage permission is asked first, then checkOverlayPermission; onSuccess runs only if both
		// grant, and a refusal at either step drops the action silently.
		requestStoragePermissions { granted ->
			if (granted) {
				checkOverlayPermission { granted ->
					if (granted) {
						onSuccess.invoke()
					}
				}
			}
		}
	}
	
	/**
	 * Открывает экран выбора видео
	 */
	override fun onCreateClicked() {
		runWithPermissions {
			BlueToolbarActivity.start(
					this, BlueToolbarActivity.ScreenType.SELECT_MOVIE_SCREEN
			)
		}
	}
	
	/**
	 * Открывает экран библиотеки видео
	 */
	override fun onLibraryClicked() {
		runWithPermissions {
			BlueToolbarActivity.start(
					this, BlueToolbarActivity.ScreenType.VOOMIE_LIBRARY_SCREEN
			)
		}
	}
	
	/**
	 * Перемещает пользователя в почтовое приложение для отсылки
	 * отзыва о работе приложения или предложения
	 */
	private fun sendFeedback() {
		AnalyticsTracker.logEvent(AnalyticsEvent.MENU_FEEDBACK)
		val mailTo = getString(R.string.email_scheme)
		val addressee = getString(R.string.feedback_email)
		// Builds a URI of the form scheme:address from string resources, with no fragment.
		val mailToUri = Uri.fromParts(mailTo, addressee, null)
		val email = Intent(Intent.ACTION_SENDTO, mailToUri)
		email.putExtra(
				Intent.EXTRA_SUBJECT,
				getString(R.string.feedback_subject)
		)
		startActivity(Intent.createChooser(
				email,
				getString(R.string.feedback_subject)
		))
	}
	
	/**
	 * Статус бар станет прозрачным
	 */
	private fun setTransparentStatusBar() {
		// statusBarColor only takes effect while the window draws system bar backgrounds, so the
		// flag is added first.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
		window.statusBarColor = getColorValue(android.R.color.transparent)
	}
	
	/**
	 * Запускает видео с пояснениями к работе приложения
	 */
	private fun openExplainedVideo() {
		AnalyticsTracker.logEvent(AnalyticsEvent.MENU_EXPLAINED_VIDEO)
		FullScreenActivity.startVideo(this, TutorialVideo.EXPLAINED)
	}
	
	/**
	 * Запускает видео с инструкцией по применению приложения
	 */
	private fun openHowToVideo() {
		// The analytics event depends on the language, but the same tutorial video starts for
		// every language.
		when (AppPrefs.language) {
			LanguageType.ENGLISH -> {
				AnalyticsTracker.logEvent(AnalyticsEvent.PRESS_SHOW_VIDEO_TUTORIAL_ENGLISH)
			}
			LanguageType.HINDI -> {
				AnalyticsTracker.logEvent(AnalyticsEvent.PRESS_SHOW_VIDEO_TUTORIAL_HINDI)
			}
		}
		FullScreenActivity.startVideo(this, TutorialVideo.HOW_TO)
	}
	
	/**
	 * Закрывает боковое меню приложения
	 */
	private fun closeDrawer() {
		findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
	}
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setTransparentStatusBar()
		setupDrawer()
		setupMenu()
		// A link in the launch intent is handled here on the first create only, not again when the
		// activity is recreated; onNewIntent handles links delivered to a running instance.
		if (savedInstanceState == null) intent.getStringExtra(FCMService.urlExtraKey)?.let { link ->
			handleLink(link)
		}
		showHomeScreen()
		// Asset videos are extracted only with storage permission, but checkOverlayPermission is called
		// either way and its result is ignored.
		requestStoragePermissions { granted ->
			if (granted) {
				applicationContext.extractAssetVideosAsync()
			}
			checkOverlayPermission { granted ->
			}
		}
		
		/**
		 * Инициализация мобильной рекламы
		 * */
		MobileAds.initialize(this) { initStatus ->
			logAdapterStatus(initStatus)
		}
	}
	
	companion object {
		/**
		 * Логирует статус адаптеров
		 */
		private fun logAdapterStatus(initStatus: InitializationStatus) {
			val statusMap = initStatus.adapterStatusMap
			for (adapterClass in statusMap.keys) {
				// Adapters with no status entry are skipped rather than logged.
				val status = statusMap[adapterClass] ?: continue
				String.format(
								"Adapter name: %s, Description: %s, Latency: %d",
								adapterClass, status.description,
								status.latency
						).logDebug()
			}
		}
		
		private fun args(from: Context, link: String?): Intent {
			return Intent(from, MainActivity::class.java).apply {
				putExtra(FCMService.urlExtraKey, link)
			}
		}
		
		/**
		 * A null context does nothing; a null link leaves the extra null, so no link is handled on
		 * create.
		 */
		fun startWithLink(context: Context?, link: String?) {
			if (context != null) {
				context.startActivity(args(context, link))
			}
		}
		
		fun startClearTop(context: Context?) {
			context?.let {
				context.startActivity(
						Intent(context, MainActivity::class.java).apply {
							// NEW_TASK with CLEAR_TASK clears the existing task so this is its
							// only activity; NO_HISTORY keeps it off the back stack once the user
							// leaves it.
							flags = Intent.FLAG_ACTIVITY_NO_HISTORY or
									Intent.FLAG_ACTIVITY_NEW_TASK or
									Intent.FLAG_ACTIVITY_CLEAR_TASK
						}
				)
			}
		}
	}
	
	override fun onNewIntent(intent: Intent?) {
		super.onNewIntent(intent)
		// The link is read from the intent passed in, not from getIntent, which still holds the
		// launch intent.
		intent?.getStringExtra(FCMService.urlExtraKey)?.let { link ->
			handleLink(link)
		}
	}
	
	override fun onClick(v: View) {
		when (v.id) {
			R.id.ivPremium, R.id.tvGetPremium -> PremiumActivity.start(this)
		}
	}
	
	override fun onResume() {
		super.onResume()
		// Premium state is re-read on every resume so the premium prompt updates after returning
		// from the purchase screen.
		val isPremiumVersion = AppPrefs.isPremiumVersion
		findViewById<ImageView>(R.id.ivPremium).setOnClickListener(this)
		findViewById<TextView>(R.id.tvGetPremium).also { view ->
			view.setVisibleState(isPremiumVersion)
			// For premium users the text has no click listener.
			val listener = if (isPremiumVersion) null else this
			view.setOnClickListener(listener)
		}
	}
	
	/**
	 * Метод обрабатывает входящую ссылку
	 */
	private fun handleLink(link: String) {
		when {
			// Firebase Storage links are matched case-insensitively and must be tested before the
			// general http check, or they would open in a browser; any other link is ignored.
			link.startsWith("https://firebasestorage.googleapis.com", true) -> downloadVideo(link)
			isHttpUrl(link) -> openUrlExternally(link)
		}
	}
	
	/**
	 * Метод для скачивания видео по ссылке
	 */
	private fun downloadVideo(videoLink: String) {
		// The saved file takes the URL's last path segment as its name, inside the app-specific
		// external Downloads directory.
		val videoFileName = Uri.parse(videoLink).lastPathSegment
		val request = DownloadManager.Request(Uri.parse(videoLink))
				.setTitle(getString(R.string.app_name))
				.setNotificationVisibility(
						DownloadManager.Request.VISIBILITY_VISIBLE)
				.setDescription(getText(R.string.downloading_video))
				.setAllowedOverMetered(true) /* Чтобы скачивание было возможно по мобильной сети */
				/* сохраняем видео файл с сохранением имени файла на сервере */
				.setDestinationInExternalFilesDir(
						this,
						Environment.DIRECTORY_DOWNLOADS,
						videoFileName)
		
		/* Получение ID загрузки и его сохранение */
		val videoDownloadId = (getSystemService(Context.DOWNLOAD_SERVICE)
				as DownloadManager).enqueue(request)
		// The enqueue id is persisted; the commit result is not checked.
		viewModel.saveDownloadId(videoDownloadId)
	}
	
	/**
	 * Метод для настройки navigation drawer в приложении
	 */
	private fun setupDrawer() {
		val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
		val toggle = ActionBarDrawerToggle(
				this,
				drawerLayout, findViewById<Toolbar>(R.id.toolbar),
				R.string.navigation_drawer_open,
				R.string.navigation_drawer_close)
		drawerLayout.addDrawerListener(toggle)
		// syncState after adding the listener so the toolbar icon matches the drawer's current
		// state.
		toggle.syncState()
	}
	
	/**
	 * Метод для настройки бокового меню приложения
	 */
	private fun setupMenu() {
		SideMenuController(window) { action: SideMenuController.MenuItem ->
			when (action) {
				SideMenuController.MenuItem.HOW_TO -> {
					openHowToVideo()
				}
				SideMenuController.MenuItem.EXPLAINED -> {
					openExplainedVideo()
				}
				SideMenuController.MenuItem.TERMS -> {
					openTermsScreen()
				}
				SideMenuController.MenuItem.FEED_BACK -> {
					sendFeedback()
				}
				SideMenuController.MenuItem.FAQ -> {
					openFaqScreen()
				}
				SideMenuController.MenuItem.LANGUAGE -> {
					openLanguageScreen()
				}
				SideMenuController.MenuItem.SUBSCRIPTIONS -> {
					openSubscriptionsScreen()
				}
			}
			// The drawer closes after every menu action.
			closeDrawer()
		}
	}
	
	/**
	 * Метод для открытия вебсайта во внешнем приложении
	 */
	private fun openUrlExternally(url: String) {
		val websiteIntent = Intent(Intent.ACTION_VIEW).apply {
			data = Uri.parse(url)
		}
		// Without a handling app startActivity would throw ActivityNotFoundException, so the URL
		// is dropped instead.
		if (websiteIntent.resolveActivity(packageManager) != null) {
			startActivity(websiteIntent)
		}
	}
	
	/**
	 * Открывает FAQ screen
	 */
	private fun openFaqScreen() {
		AnalyticsTracker.logEvent(AnalyticsEvent.MENU_FAQ)
		BlueToolbarActivity.start(
				this,
				BlueToolbarActivity.ScreenType.FAQ_SCREEN
		)
	}
	
	/**
	 * Переход к оформлению подписки
	 */
	private fun openSubscriptionsScreen() {
		PremiumActivity.start(this)
	}
	
	/**
	 * Показывает стартовый экран приложения
	 */
	private fun showHomeScreen() {
		showFragment(HomeFragment.newInstance(), false)
	}
	
	/**
	 * Переход к экрану выбора языка приложения
	 */
	private fun openLanguageScreen() {
		AnalyticsTracker.logEvent(AnalyticsEvent.MENU_LANGUAGE)
		BlueToolbarActivity.start(this, BlueToolbarActivity.ScreenType.LANGUAGE_SCREEN)
	}
}
