/*
 * Holds the method-channel reply that a scan outcome will be sent to.
 */
package scanner

import io.flutter.plugin.common.MethodChannel

class ScannerHandler {
    var pendingResult: MethodChannel.Result? = null
}
