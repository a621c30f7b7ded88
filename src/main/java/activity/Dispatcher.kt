package activity

import android.window.OnBackInvokedCallback

typealias Callback = OnBackInvokedCallback

/** Passes each back event it receives to the callbacks added to it. */
class Dispatcher : OnBackInvokedCallback {
    private val callbacks = mutableListOf<Callback>()

    fun addObserverForBackInvoker(callback: Callback) {
        callbacks.add(callback)
    }

    override fun onBackInvoked() = callbacks.forEach { it.onBackInvoked() }
}
