/*
 * Checks UriFileResolver.getPathFromUri against file URIs and against content URIs answered by a
 * small provider defined in the test. The provider decides, path by path, whether a DATA column
 * exists. That steers the resolver either to return the column's value or to copy the stream into
 * the cache directory under its display name. The second test registers the same provider under
 * the downloads documents authority with a non-numeric document id.
 */
package com.belrivan.filepath

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.net.Uri
import android.provider.DocumentsContract
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UriFileResolverTest {

    /**
     * Answers every query with a MatrixCursor over the requested projection; the write methods
     * return nothing, since only reads are used.
     */
    class Provider : ContentProvider() {
        override fun onCreate() = true
        // "/data/x.mp4" has a DATA column; any other path only a display name and content
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply {
                // On any other path, a query for the _data column gets an empty cursor, so the
                // resolver finds no file path, while any other projection gets clip.mp4 as its
                // single value; the projection must be non-null here.
                if (uri.path == "/data/x.mp4") addRow(arrayOf("/sdcard/x.mp4"))
                else if (p!![0] != "_data") addRow(arrayOf("clip.mp4"))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun resolvesFileAndContentUrisToPaths() {
        val context = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(Provider::class.java, "test.media")

        // A file URI with a space resolves to the plain path, with no percent-encoding.
        assertEquals("/sdcard/a b.mp4", UriFileResolver.getPathFromUri(context, Uri.fromFile(File("/sdcard/a b.mp4"))))
        assertEquals("/sdcard/x.mp4", UriFileResolver.getPathFromUri(context, Uri.parse("content://test.media/data/x.mp4")))
        // no DATA column: the content is copied into the cache under its display name
        val other = Uri.parse("content://test.media/other/7")
        // The shadow resolver hands out this stream when the URI is opened, and the copy reads its
        // bytes from it.
        shadowOf(context.contentResolver).registerInputStream(other, "video bytes".byteInputStream())
        val copy = UriFileResolver.getPathFromUri(context, other)
        assertEquals(File(context.cacheDir, "clip.mp4").path, copy)
        // Reading the copy back shows the bytes were written, not just a path returned.
        assertEquals("video bytes", File(copy!!).readText())
    }

    @Test
    fun aDownloadWithANonNumericIdIsCopiedToTheCache() {
        val context = RuntimeEnvironment.getApplication()
        val downloads = "com.android.providers.downloads.documents"
        Robolectric.setupContentProvider(Provider::class.java, downloads)
        // A resolve entry for the documents provider interface under this authority lets
        // DocumentsContract recognise the URI as a document URI.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(DocumentsContract.PROVIDER_INTERFACE),
            ResolveInfo().apply { providerInfo = ProviderInfo().apply { authority = downloads } })
        // The id msf:12 is not a plain number, so it cannot serve as a download row id; the cache
        // copy is the expected result.
        val uri = DocumentsContract.buildDocumentUri(downloads, "msf:12")
        shadowOf(context.contentResolver).registerInputStream(uri, "video bytes".byteInputStream())
        assertEquals(File(context.cacheDir, "clip.mp4").path, UriFileResolver.getPathFromUri(context, uri))
    }
}
