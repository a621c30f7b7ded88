/*
 * Receives either a processed value or a ProcessingException for one request.
 */
package callback

import app.tasks.ProcessingException

interface ResultCallback {
    fun onResult(value: Any?)
    fun onError(e: ProcessingException)
}
