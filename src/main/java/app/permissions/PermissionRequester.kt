/*
 * Wraps the runtime permission dialog in an RxJava Observable. request() finds or adds a headless
 * PermissionFragment by tag and hands it the permissions with the emitter. The fragment emits true
 * at once when every permission is already held. Otherwise it keeps the emitter under a request
 * code until onRequestPermissionsResult, which emits one Boolean and completes.
 */
package app.permissions

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

/**
 * Requests runtime permissions through a headless fragment and emits true when all are granted.
 */
class PermissionRequester(private val fragmentManager: FragmentManager) {

    fun request(vararg permissions: String): Observable<Boolean> = Observable.create { emitter ->
        val fragment = fragmentManager.findFragmentByTag(TAG) as? PermissionFragment
            ?: PermissionFragment().also { fragmentManager.beginTransaction().add(it, TAG).commitNow() }
        fragment.request(arrayOf(*permissions), emitter)
    }

    class PermissionFragment : Fragment() {
        private val pending = mutableMapOf<Int, ObservableEmitter<Boolean>>()
        private var nextCode = 0

        fun request(permissions: Array<String>, emitter: ObservableEmitter<Boolean>) {
            if (permissions.all { ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED }) {
                emitter.onNext(true)
                emitter.onComplete()
                return
            }
            // Codes run from 0 to 255 and then repeat; each one is keyed to its own emitter in
            // pending.
            val code = nextCode++ and 0xff
            pending[code] = emitter
            @Suppress("DEPRECATION")
            requestPermissions(permissions, code)
        }

        @Deprecated("Deprecated in Java")
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            pending.remove(requestCode)?.run {
                // An empty result, which the platform gives when the request is interrupted,
                // counts as not granted.
                onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
                onComplete()
            }
        }
    }

    companion object {
        private const val TAG = "PermissionRequester"
    }
}
