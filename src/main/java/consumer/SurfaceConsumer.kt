package consumer

/** Takes a SurfaceResult or a SessionHandle. */
interface SurfaceConsumer {
    fun accept(value: Any)
}
