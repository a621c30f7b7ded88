/*
 * Replies to a platform method call. A success hands the output path to a task run on the main
 * thread, and an error replies directly with no details.
 */
package compress

import app.tasks.TaskRunnable
import core.Platform
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class CompressHandler(val call: MethodCall, val result: MethodChannel.Result) {
    fun onSuccess(path: String) = Platform.mainExecutor().execute(TaskRunnable(result, 20, path))
}

object Results {
    fun error(handler: CompressHandler, code: String, message: String) = handler.result.error(code, message, null)
}
