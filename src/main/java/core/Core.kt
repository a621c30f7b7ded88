/*
 * Shared pieces for image work and threading: a processor that returns a value or throws, a
 * request with its callback, and a listener list.
 */
package core

import android.os.Handler
import android.os.Looper
import android.util.Log
import callback.ResultCallback
import java.util.concurrent.Executor

interface ImageProcessor {
    /** Returns the result or throws. */
    fun process(request: Request): Any?

    class Request(val input: Any?, private val callback: ResultCallback) {
        fun callback() = callback
    }
}

object Platform {
    /**
     * Each run builds a new Handler on the main looper and posts to it, so the work runs later,
     * not inline.
     */
    fun mainExecutor() = Executor { Handler(Looper.getMainLooper()).post(it) }
    fun log(message: String) = Log.i("Platform", message)
}

interface Listener

class ListenerRegistry {
    val listeners = mutableListOf<Listener>()
}
