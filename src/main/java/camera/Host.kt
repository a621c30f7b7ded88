// Stand-ins for what the camera host owns (its capture session, opener and device): they keep
// what they are told and do no camera work.
package camera

/** The host's capture session: a plain stand-in that keeps what it is told. */
class CaptureSession {
    val resources = Any()
    val controller = Controller()
    var useCases: Collection<String> = emptyList()
    var request: Collection<String> = emptyList()
    @JvmField
    var repeating = false
    var running = false
    var closed = false

    fun stop() {
        running = false
    }

    fun setRepeating(repeating: Boolean) {
        this.repeating = repeating
    }

    class Controller {
        var enabled = true
    }
}

/** The host's camera opener: a plain stand-in that answers as it was told. */
class Opener(var closeNow: Boolean = false) {
    fun shouldCloseNow() = closeNow
}

/** The host's camera device: a plain stand-in that keeps whether it was closed. */
class Device {
    var closed = false
}
