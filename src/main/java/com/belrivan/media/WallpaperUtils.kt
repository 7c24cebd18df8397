/*
 * Keeps the selected wallpaper paths in AppPrefs, where saveSelection also sets isOn from whether
 * any path is stored. requestLiveWallpaper caches the current wallpaper drawable in
 * WallpaperService.cachedDrawable before opening the live-wallpaper chooser. Clearing the
 * wallpaper later restores that cached bitmap on background threads.
 */
package com.belrivan.media

import android.app.Activity
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.belrivan.prefs.AppPrefs
import com.belrivan.model.VoomieModel
import com.belrivan.viewmodel.BasePermissionFragment
import com.belrivan.wallpaper.WallpaperService
import com.voomie.videolivewallpaper.R
import java.io.IOException

/**
 * Only selected models with a non-null path are kept, and a null list saves an empty selection.
 */
fun saveSelectedNames(list: List<VoomieModel>?) {
    val set = mutableSetOf<String>()

    list?.forEach { model ->
        if (!model.isSelected) return@forEach
        val path = model.path ?: return@forEach
        set += path
    }

    saveSelection(set)
}

fun clearWallpaperIfNoneSelected(activity: Activity?) {
    // A null stored set does not count here, so nothing is cleared until a set exists and is
    // empty.
    if (AppPrefs.storedSet?.isEmpty() == true) {
        clearWallpaperAsync(activity)
    }
}

fun clearWallpaperAsync(context: Context?) = Thread { clearWallpaper(context) }.start()

private fun clearWallpaper(context: Context?) {
    getWallpaperManager(context)?.run {
        try {
            // Clears the wallpaper, then reapplies the cached static bitmap on a second thread.
            clear()
            applyWallpaperAsync(this)
        } catch (e: IOException) {
            Log.e("ERROR", e.message.orEmpty())
        } catch (e: SecurityException) {
            Log.e("ERROR", e.message.orEmpty())
        }
    }
}

fun isLiveWallpaperActive(activity: Activity?): Boolean {
    if (activity == null) return false

    // A static wallpaper has no wallpaperInfo, so this returns false. Otherwise it returns true
    // only when the live wallpaper's component is this app's WallpaperService.
    val currentWallpaperInfo = activity.getSystemService(Context.WALLPAPER_SERVICE).let { it as? WallpaperManager }
        ?.wallpaperInfo ?: return false

    return currentWallpaperInfo.component == ComponentName(
        activity, WallpaperService::class.java
    )
}

fun isLiveWallpaperActiveFromContext(context: Context?): Boolean {
    if (context == null) return false

    val currentWallpaperInfo = context.getSystemService(Context.WALLPAPER_SERVICE).let { it as? WallpaperManager }
        ?.wallpaperInfo ?: return false

    return currentWallpaperInfo.component == ComponentName(
        context, WallpaperService::class.java
    )
}

/**
 * Unlike clearWallpaperIfNoneSelected, these treat a null stored set as empty.
 */
fun isSelectionEmpty(): Boolean = AppPrefs.storedSet.isNullOrEmpty()
fun hasSelection(): Boolean = !AppPrefs.storedSet.isNullOrEmpty()

fun clearSelection(activity: Activity?) {
    clearWallpaperAsync(activity)
    saveSelection(emptySet())
}

fun removeSelected(path: String, function: () -> Unit) {
    // Removes the path from the stored set in place, then saves a copy and runs the callback.
    val set = AppPrefs.storedSet?.also { it.remove(path) }
    saveSelection(set)
    function()
}

private fun applyWallpaperAsync(manager: WallpaperManager) {
    Thread {
        try {
            applyWallpaper(manager)
        } catch (e: Exception) {
            Log.e("ERROR", e.message.orEmpty())
        }
    }.start()
}

/**
 * Does nothing unless the cached drawable is a BitmapDrawable with a bitmap.
 */
private fun applyWallpaper(wallpaperManager: WallpaperManager) {
    (WallpaperService.cachedDrawable as? BitmapDrawable)?.bitmap?.let { bitmap ->
        wallpaperManager.setBitmap(bitmap)
    }
}

private fun saveSelection(set: Set<String>?) {
    with(AppPrefs) {
        storedSet = HashSet(set)
        isOn = !set.isNullOrEmpty()
    }
}

private fun refreshWallpaperDrawable(activity: Activity?) {
    try {
        // With no WallpaperManager the cache becomes null, but on an exception it keeps its old
        // value.
        WallpaperService.cachedDrawable = getWallpaperManager(activity)?.drawable
    } catch (e: Exception) {
        activity?.run {
            FirebaseCrashlytics.getInstance()
                .recordException(Throwable(getString(R.string.crashlytics_exception, e.message)))
        }
    }
}

fun updateCheckedStates(voomies: List<VoomieModel>) {
    voomies.forEach {
        val wallpapersSet: Set<String>? = AppPrefs.storedSet
        // A model is selected only when the stored set and its path are both non-null and the set
        // contains the path.
        it.isSelected = wallpapersSet != null && it.path?.let { path -> wallpapersSet.contains(path) } == true
    }
}

fun requestLiveWallpaper(fragment: BasePermissionFragment<*>, requestCode: Int) {
    // Nothing happens when the fragment has no activity.
    fragment.activity?.run {
        // Caching the current wallpaper first gives clearWallpaper a bitmap to restore later.
        refreshWallpaperDrawable(this)
        try {
            fragment.startActivityForResult(Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).apply {
                putExtra(
                    WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    ComponentName(this@run, WallpaperService::class.java)
                )
            }, requestCode)
        } catch (e: ActivityNotFoundException) {
            FirebaseCrashlytics.getInstance()
                .recordException(Throwable(getString(R.string.crashlytics_exception, e.message)))
        }
    }
}

private fun getWallpaperManager(context: Context?): WallpaperManager? =
    context?.getSystemService(Context.WALLPAPER_SERVICE) as? WallpaperManager
