/*
 * Feeds notification messages built from a Bundle straight into FCMService.onMessageReceived and
 * reads back what lands in the shadowed NotificationManager. deliver clears earlier notifications
 * first, so each call sees at most its own. The intent extension unwraps a notification's
 * PendingIntent into the Intent it would start. The cases are a plain message, a storage download
 * link, a web link, and inputs that must post nothing.
 */
package com.belrivan.fcm

import android.app.*
import android.content.Intent
import android.os.Bundle
import com.belrivan.ui.screens.main.MainActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FCMServiceTest {
    private val service = Robolectric.setupService(FCMService::class.java)
    private val manager = service.getSystemService(NotificationManager::class.java)
    private val main = MainActivity::class.java.name

    private fun deliver(title: String?, body: String?, url: String? = null): Notification? {
        // Without this clear, singleOrNull would also see the previous call's notification and
        // return null for two.
        manager.cancelAll()
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", title)
            putString("gcm.n.body", body)
            // url is added as a data entry only when given, so the plain case carries no url key
            // at all.
            if (url != null) putString("url", url)
        }))
        return shadowOf(manager).allNotifications.singleOrNull()
    }

    /**
     * Fails unless the PendingIntent targets an activity, then returns the Intent saved in it.
     */
    private val Notification.intent: Intent
        get() = shadowOf(contentIntent).also { assertTrue(it.isActivity) }.savedIntent

    @Test
    fun plainStorageAndWebMessagesAndNoBody() {
        val plain = deliver("Hi", "New voomies")!!
        assertEquals("fcm_channel_sample_app", plain.channelId)
        assertEquals("Hi", plain.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(main, plain.intent.component!!.className)
        assertNull(plain.intent.getStringExtra(FCMService.urlExtraKey))

        val link = "https://firebasestorage.googleapis.com/v0/b/app/o/clip.mp4?alt=media"
        // A blank title is expected to leave EXTRA_TITLE unset, and the storage link should reach
        // MainActivity as an extra rather than open a browser.
        val download = deliver(" ", "A voomie for you", link)!!
        assertNull(download.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(main, download.intent.component!!.className)
        assertEquals(link, download.intent.getStringExtra(FCMService.urlExtraKey))

        // A non-storage https link is expected to become an ACTION_VIEW intent with the URL as its
        // data.
        val web = deliver("News", "Read more", "https://example.com/news")!!
        assertEquals(Intent.ACTION_VIEW, web.intent.action)
        assertEquals("https://example.com/news", web.intent.dataString)

        // A null body and an ftp URL must each leave the notification manager empty.
        assertNull(deliver("Hi", null)) // no body, or another scheme: nothing
        assertNull(deliver("Hi", "Body", "ftp://example.com/file"))
    }
}
