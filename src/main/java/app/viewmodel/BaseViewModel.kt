/*
 * Base for view models that run RxJava Flowable and Single sources through extension helpers and
 * publish results, errors and a shared loading flag as LiveData. Each run method passes its
 * source, the success target, an error consumer and the loading mediator to a helper. It then
 * keeps the returned Disposable in a lazily created CompositeDisposable. onCleared disposes that
 * set, so subscriptions end with the view model. Errors default to errorHandler, which posts an
 * ApiException's extracted message or else the throwable's own message.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.api.ApiException
import app.ext.doAsyncLiveData
import app.ext.doAsyncSingleLiveData
import app.ext.doAsyncSingleSubscribe
import app.ext.doAsyncSubscribe
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

abstract class BaseViewModel(application: Application) : AndroidViewModel(application) {
    val successState = MutableLiveData<Boolean>()
    val errorMessage = MutableLiveData<Any>()
    val loading = MediatorLiveData<Boolean>()

    /**
     * Null until the first subscription and again after clearSubscriptions; addDisposable then
     * creates a new set, because a disposed CompositeDisposable would dispose anything added to it
     * later.
     */
    private var subscriptions: CompositeDisposable? = null

    /**
     * Uses setValue, so it must run on the main thread; an empty extracted message falls back to
     * the throwable's message, which may be null.
     */
    protected open val errorHandler: Consumer<Throwable> = Consumer {
        val message = extractErrorMessage(it)
        errorMessage.value = if (message.isEmpty()) it.message else message
    }

    protected fun addDisposable(subscription: Disposable) {
        val subscriptions = subscriptions
        if (subscriptions != null) {
            subscriptions.add(subscription)
        } else {
            val newSubscriptions = CompositeDisposable()
            this.subscriptions = newSubscriptions
            newSubscriptions.add(subscription)
        }
    }

    /**
     * All four run methods register through this open hook, so an override sees every subscription
     * they create.
     */
    protected open fun addSubscription(subscription: Disposable) {
        addDisposable(subscription)
    }

    protected fun clearSubscriptions() {
        subscriptions?.let {
            it.dispose()
            subscriptions = null
        }
    }

    protected fun <T : Any> runAsyncLiveData(
        source: Flowable<T>, successful: MutableLiveData<T>, error: Consumer<Throwable> = errorHandler,
        withLoading: Boolean = true
    ) {
        addSubscription(source.doAsyncLiveData(successful, error, loading, withLoading))
    }

    protected fun <T : Any> runAsyncCallback(
        source: Flowable<T>,
        successful: Consumer<T>,
        error: Consumer<Throwable> = errorHandler,
        withLoading: Boolean = true
    ) {
        addSubscription(source.doAsyncSubscribe(successful, error, loading, withLoading))
    }

    protected fun <T> runSingleLiveData(
        source: Single<T>,
        successful: MutableLiveData<T>,
        error: Consumer<Throwable> = errorHandler,
        withLoading: Boolean = true
    ) {
        addSubscription(source.doAsyncSingleLiveData(successful, error, loading, withLoading))
    }

    protected fun <T> runSingleCallback(
        source: Single<T>,
        successful: Consumer<T>,
        error: Consumer<Throwable> = errorHandler,
        withLoading: Boolean = true
    ) {
        addSubscription(source.doAsyncSingleSubscribe(successful, error, loading, withLoading))
    }

    protected fun hideLoading() {
        loading.value = false
    }

    protected fun showLoading() {
        loading.value = true
    }

    override fun onCleared() {
        clearSubscriptions()
        super.onCleared()
    }

    // An ApiException's own message, else its errors joined by spaces; empty otherwise.
    protected open fun extractErrorMessage(throwable: Throwable): String {
        (throwable as? ApiException)?.let {
            // E.g. a null errorMessage and errors with messages "a" and "b" give "a b"; null or
            // empty errors give "".
            return it.errorMessage ?: it.errors?.takeIf { it.isNotEmpty() }
                ?.map { it.message }?.joinToString(" ") ?: ""
        }
        return ""
    }
}
