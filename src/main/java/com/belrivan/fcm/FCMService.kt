/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification whose tap target
 * depends on the message's data. onMessageReceived asks resolveNotificationType whether a "url"
 * entry exists. Plain messages open MainActivity. Share messages with a Firebase Storage URL open
 * MainActivity with the URL as an extra, and those accepted by isHttpUrl open a browser view.
 * Every path builds its PendingIntent through createPendingIntent and posts through
 * showNotification, which re-registers the channel before each post via the lazily resolved
 * notificationManager.
 */
package com.belrivan.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import app.util.ExtraKeys
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.belrivan.media.isHttpUrl
import com.belrivan.model.RequestCode
import com.belrivan.ui.screens.main.MainActivity
import com.voomie.videolivewallpaper.R

class FCMService : FirebaseMessagingService() {

    companion object {
        /**
         * Extra key under which showDownloadNotification stores the URL for MainActivity; only
         * this class can reassign it.
         */
        var urlExtraKey = ExtraKeys.buildKey("URL", FCMService::class.java)
            private set
    }

    private val notificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        when (resolveNotificationType(message)) {
            NotificationType.PLAIN_NOTIFICATION -> showPlainNotification(message)
            // The empty-string fallback only satisfies the type, since SHARE is chosen only when
            // the "url" key is present.
            NotificationType.SHARE_NOTIFICATION -> handleShareNotification(message, message.data["url"] ?: "")
        }
    }

    private fun handleShareNotification(
        message: RemoteMessage,
        url: String
    ) {
        val notification = message.notification
        // A share message without a notification body shows nothing. A URL matching neither branch
        // below is also dropped.
        if (message.notification?.body != null) {
            // Tested before isHttpUrl, so Storage links go to the app rather than the browser
            // whatever isHttpUrl says about them.
            if (url.startsWith("https://firebasestorage.googleapis.com", ignoreCase = true)) {
                showDownloadNotification(notification, url)
            } else if (isHttpUrl(url)) {
                showBrowserNotification(notification, url)
            }
        }
    }

    private fun showPlainNotification(message: RemoteMessage) {
        val intent = Intent(this, MainActivity::class.java)
        // SINGLE_TOP lets a MainActivity already on top receive the intent instead of stacking a
        // new instance.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        val notification = message.notification
        if (notification != null) {
            // A missing body means no notification, while a missing title is tolerated.
            notification.body?.let {
                showNotification(
                    notification.title,
                    it,
                    createPendingIntent(intent, RequestCode.REQUEST_PLAIN_NOTIFICATION.value)
                )
            }
        }
    }

    private fun resolveNotificationType(message: RemoteMessage): NotificationType {
        return if (message.data["url"] == null) {
            NotificationType.PLAIN_NOTIFICATION
        } else {
            NotificationType.SHARE_NOTIFICATION
        }
    }

    private fun showDownloadNotification(notification: RemoteMessage.Notification?, url: String) {
        val intent = Intent(
            this,
            MainActivity::class.java
        )
        intent.putExtra(urlExtraKey, url)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        notification?.let {
            showNotification(
                it.title,
                it.body ?: "",
                createPendingIntent(intent, RequestCode.REQUEST_DOWNLOAD_VIDEO.value)
            )
        }
    }

    private fun showBrowserNotification(notification: RemoteMessage.Notification?, url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        notification?.let {
            showNotification(
                it.title,
                it.body ?: "",
                createPendingIntent(intent, RequestCode.REQUEST_BROWSER.value)
            )
        }
    }

    /**
     * One request code per notification kind, with FLAG_UPDATE_CURRENT, means a newer notification
     * of the same kind overwrites the extras of the earlier one's intent. ONE_SHOT makes each
     * usable once, and IMMUTABLE is required from Android 12.
     */
    private fun createPendingIntent(intent: Intent, requestCode: Int): PendingIntent {
        return PendingIntent
            .getActivity(
                this,
                requestCode,
                intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
    }

    private fun showNotification(
        title: String?,
        body: String,
        pendingIntent: PendingIntent
    ) {
        createNotificationChannel()
        val notificationBuilder = NotificationCompat.Builder(this, "fcm_channel_sample_app")
            .setSmallIcon(R.drawable.logo_splash)
        // A null, empty or whitespace-only title leaves the notification without a content title.
        val titledBuilder = if (!title?.trim().isNullOrBlank())
            notificationBuilder.setContentTitle(title)
        else
            notificationBuilder
        val completeBuilder = titledBuilder.setContentText(body)
            .setContentIntent(pendingIntent)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
        // Truncated current time gives each post its own id, so notifications stack. Two posted in
        // the same millisecond share an id and the second replaces the first.
        notificationManager?.notify(System.currentTimeMillis().toInt(), completeBuilder.build())
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "fcm_channel_sample_app",
                "fcm_channel_sample_app",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager?.createNotificationChannel(channel)
        }
    }

    enum class NotificationType {
        PLAIN_NOTIFICATION,
        SHARE_NOTIFICATION
    }

}
