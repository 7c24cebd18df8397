package com.belrivan.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.Request
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import java.io.File
import java.lang.ref.WeakReference

/**
 * Caches both source and transformed results on disk and center-crops to fill the view.
 */
fun ImageView.loadImage(imageUri: String) {
    Glide.with(context)
        .load(imageUri)
        .apply(
            RequestOptions
                .diskCacheStrategyOf(DiskCacheStrategy.ALL)
        )
        .apply(RequestOptions().centerCrop())
        .into(this)
}

/**
 * Fetches the image as a file at original size (the fetched data is the disk-cached file, for local
 * sources too). The callback is held weakly, so a null or
 * collected callback receives nothing.
 */
fun Context.downloadImage(url: String, callback: WeakReference<ImageDownloadCallback>?) {
    Glide.with(this)
        .asFile()
        .load(url)
        .apply(
            RequestOptions
                .formatOf(DecodeFormat.PREFER_ARGB_8888)
                .override(Target.SIZE_ORIGINAL)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
        )
        .into(object : Target<File> {
            private var finished = false

            override fun onLoadStarted(placeholder: Drawable?) {}

            override fun onLoadFailed(errorDrawable: Drawable?) {
                finished = true
                callback?.get()?.onFailed()
            }

            override fun onResourceReady(
                resource: File,
                transition: Transition<in File>?
            ) {
                finished = true
                callback?.get()?.onDownloaded(resource)
            }

            // A load cleared before it finished is reported to the callback as a failure, not
            // silently dropped; one cleared after its answer reports nothing more.
            override fun onLoadCleared(placeholder: Drawable?) {
                if (!finished) callback?.get()?.onFailed()
            }

            // Never calls cb; the request can still start because override(SIZE_ORIGINAL) already
            // gives it dimensions.
            override fun getSize(cb: SizeReadyCallback) {}
            override fun removeCallback(cb: SizeReadyCallback) {}
            override fun setRequest(request: Request?) {}
            override fun getRequest(): Request? = null
            override fun onStart() {}
            override fun onStop() {}
            override fun onDestroy() {}
        })
}

fun ImageView.loadImage(imageUri: String, centerCrop: Boolean = true, function: (drawable: Drawable) -> Unit) {
    Glide.with(context)
        .load(imageUri)
        .listener(object : RequestListener<Drawable> {
            // Failures are not passed to function; returning false lets Glide run its normal error
            // handling.
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?, target: Target<Drawable>?, isFirstResource: Boolean
            ): Boolean = false

            override fun onResourceReady(
                resource: Drawable,
                model: Any?, target: Target<Drawable>?,
                dataSource: DataSource?, isFirstResource: Boolean
            ): Boolean {
                // Posted so function runs on the view's message queue, after Glide's callback
                // returns.
                post { function(resource) }
                // False lets Glide still set the drawable on the view.
                return false
            }

        })
        .apply(
            RequestOptions
                .diskCacheStrategyOf(DiskCacheStrategy.ALL)
        )
        .apply(if (centerCrop) RequestOptions().centerCrop() else RequestOptions().fitCenter())
        .into(this)
}

/**
 * Extension function to load an image into an ImageView using Glide with a custom listener.
 *
 * @param imageUri The URI of the image to load.
 * @param function Callback invoked when the image loading fails.
 */
fun ImageView.loadImageWithCallback(imageUri: String, function: () -> Unit) {
    Glide.with(context)
        .load(imageUri)
        .listener(object : RequestListener<Drawable> {

            /**
             * Callback invoked when the image loading fails.
             */
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
            ): Boolean {
                // function runs only on failure; false keeps Glide's default error handling.
                function()
                return false
            }

            /**
             * Callback invoked when the image is successfully loaded.
             */
            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                // Success needs no extra work; Glide displays the image itself.
                return false
            }
        })
        .apply(
            RequestOptions
                .diskCacheStrategyOf(
                    DiskCacheStrategy.ALL
                )
        )
        .apply(RequestOptions().centerCrop())
        .into(this)
}
