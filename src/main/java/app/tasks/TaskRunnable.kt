/*
 * Runs one of many unrelated actions, chosen by an integer opcode, on a target object with an
 * optional argument. Each branch casts the target and the argument to the types that opcode
 * expects. The cases cover image processing, player and host events, session and loader work,
 * client and subscription messages, channel replies, image compression and camera use-case state.
 * Several branches act directly, while others post a further task to an executor or handler. Any
 * opcode without its own branch, negative ones included, is treated as a queued request for a
 * RequestQueue.
 */
package app.tasks

import android.content.Context
import android.hardware.camera2.TotalCaptureResult
import android.net.Uri
import android.text.TextUtils
import android.view.Surface
import androidx.camera.core.impl.k_2
import androidx.camera.core.impl.UseCaseAttachState
import androidx.camera.core.impl.s_2
import androidx.fragment.app.L_2
import consumer.SurfaceConsumer
import util.CaptureHolder
import util.Assertions
import callback.ResultCallback
import core.ImageProcessor
import core.Platform
import core.ListenerRegistry
import core.Listener
import runnable.ResultTask
import runnable.ValueTask
import player.Player
import player.InternalPlayer
import player.PlaylistTimeline
import player.Update
import host.PlayerTask
import host.Host
import host.Listener as HostListener
import session.Session
import loader.BaseLoader
import client.Client
import client.Message
import client.SubscriptionState
import subscription.Manager
import subscription.Subscription
import connection.Connection
import protocol.State
import protocol.Handler
import protocol.Packet
import errors.ProtocolException
import render.Renderer
import media.Timeline
import activity.Dispatcher
import activity.Callback
import scanner.ScannerHandler
import compress.CompressHandler
import compress.Results
import formats.Formats
import exif.ExifReader
import config.Config
import camera.Tracker
import camera.CameraController
import checks.Preconditions
import camera.RequestQueue
import camera.QueuedRequest
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Arrays
import java.util.Objects
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the target, the opcode and the argument as read-only values. Running the same instance
 * twice performs its action twice.
 */
class TaskRunnable(val target: Any?, val opcode: Int, val argument: Any?) :
    Runnable {

    /**
     * The casts use `as`, so a target or argument of the wrong type for the opcode throws
     * ClassCastException when the task runs. Any opcode outside 0 to 24 falls to the final else
     * branch.
     */
    override fun run() {
        when (opcode) {
            // The surface may be null. It is wrapped in a SurfaceResult with code 4 before it
            // reaches the consumer.
            0 -> (target as SurfaceConsumer)
                    .accept(SurfaceResult(4, argument as Surface?))
            // The holder's value is read when the task runs, not when the task is built.
            1 -> (argument as ResultCallback).onResult((target as CaptureHolder).value())
            2 -> {
                val processor = target as ImageProcessor
                val request = argument as ImageProcessor.Request
                val callback = request.callback()
                try {
                    // process runs on whatever thread runs this task. Only the delivery to the
                    // callback goes through the main executor: code 4 carries a result and code 6
                    // carries a failure.
                    val result = processor.process(request)
                    Platform.mainExecutor().execute(ResultTask(callback, 4, result))
                } catch (e: ProcessingException) {
                    // A ProcessingException is passed on unchanged. The other two catches wrap
                    // their cause in a new ProcessingException with a message.
                    Platform.mainExecutor()
                        .execute(ValueTask(callback, 6, e))
                } catch (e: OutOfMemoryError) {
                    // OutOfMemoryError is an Error rather than an Exception, so it needs its own
                    // catch. Other Errors still escape from run.
                    val exception = ProcessingException("Processing failed due to low memory.", e)
                    Platform.mainExecutor()
                        .execute(ValueTask(callback, 6, exception))
                } catch (e: RuntimeException) {
                    val exception = ProcessingException("Processing failed.", e)
                    Platform.mainExecutor()
                        .execute(ValueTask(callback, 6, exception))
                }
            }
            // The listener is removed by equality. If it is not registered, or the argument is
            // null, nothing changes.
            3 -> {
                (target as ListenerRegistry)
                    .listeners.remove(argument as Listener?)
            }
            4 -> {
                (target as Player).apply {
                    val pending = argument as InternalPlayer.PendingUpdate
                    // Updates arrive in batches. For example, if pendingCount is 3 and
                    // pending.count is 2, the count drops to 1 and nothing is applied yet. Only
                    // the batch that brings the count to zero reaches applyUpdate.
                    pendingCount -= pending.count
                    val lastPending = pendingCount == 0
                    var positionDiscontinuity = true
                    // A replacing update stores its value and sets pendingUpdated even when it is
                    // not the last one, so the final update in the batch still carries that value.
                    if (pending.replace) {
                        pendingValue = pending.value
                        pendingUpdated = true
                    }
                    if (lastPending) {
                        val info = pending.info
                        val timeline = info.timeline
                        if (!lastInfo.timeline.isEmpty() && timeline.isEmpty()) {
                            // Reset the masking position once the timeline becomes empty
                            pendingWindowIndex = -1
                            pendingPositionUs = 0L
                        }
                        if (!timeline.isEmpty()) {
                            // The windows are paired with slots by index. checkArgument requires
                            // the two counts to be equal before any slot is written.
                            val windows = Arrays.asList<Timeline>(*(timeline as PlaylistTimeline).windows)
                            Assertions.checkArgument(windows.size == slots.size)
                            for (i in windows.indices) {
                                slots[i].timeline = windows[i]
                            }
                        }
                        // This value is passed on unchanged whenever no discontinuity is reported.
                        var discontinuityPositionUs = -9223372036854775807L
                        if (pendingUpdated) {
                            // No discontinuity is reported when the period id matches and
                            // positionUs equals lastInfo.positionUs.
                            if (pending.info.mediaPeriodId == lastInfo.mediaPeriodId && pending.info.positionUs == lastInfo.positionUs) {
                                positionDiscontinuity = false
                            }
                            if (positionDiscontinuity) {
                                // Outside ads, getPeriodByUid fills period and its duration is
                                // added to the position. For example, positionUs 2_000_000 plus
                                // durationUs 500_000 gives 2_500_000. Ads and empty timelines use
                                // the position alone.
                                discontinuityPositionUs = if (!timeline.isEmpty() && !pending.info.mediaPeriodId.isAd()) {
                                    timeline.getPeriodByUid(pending.info.mediaPeriodId.periodUid, period)
                                    pending.info.positionUs + period.durationUs
                                } else {
                                    pending.info.positionUs
                                }
                            }
                        } else {
                            // If no replacing update arrived since the last flush, no
                            // discontinuity is reported.
                            positionDiscontinuity = false
                        }
                        // The flag is cleared before applyUpdate, so the next batch starts without
                        // it.
                        pendingUpdated = false
                        applyUpdate(
                            pending.info,
                            1,
                            positionDiscontinuity,
                            pendingValue,
                            discontinuityPositionUs,
                            -1,
                            false
                        )
                    }
                }
            }
            // Opcodes 5 and 6 both forward through the same owner's eventListener, one for updates
            // and one for errors.
            5 -> (target as PlayerTask).playerListener.owner.eventListener.onUpdate(argument as Update)
            6 -> (target as PlayerTask).playerListener.owner.eventListener.onError(argument as Exception)
            7 -> {
                val sink = target as Host.Sink
                val event = argument as Host.Event

                (sink as HostListener.Bound).apply {
                    owner.playerTask.apply {
                        // If the handler is null, the event is dropped. Otherwise a ValueTask with
                        // code 7 is posted on the owner's player task.
                        handler?.post(ValueTask(owner.playerTask, 7, event))
                    }
                }
            }
            8 -> {
                val session = target as Session
                val ref = argument as AtomicReference<SurfaceConsumer>
                // The reference is read when the task runs. Whatever consumer it holds then
                // receives a new SessionHandle for the session.
                ref.get().accept(SessionHandle(session))
            }
            9 -> {
                val worker = target as BaseLoader.Worker
                val loadable = argument as Uri
                // pending is cleared before process is called, not after it.
                worker.pending = false
                worker.process(loadable)
            }
            10 -> (target as Client).handle(argument as Message)
            11 -> {
                val subscription = argument as Subscription?
                val manager = target as Manager
                // Nothing happens unless the connection's state is identical to CONNECTED. In that
                // case the subscription's state is left as it was.
                if ((manager.connection as Connection).state === State.CONNECTED) {
                    try {
                        val packet = subscription!!.buildSubscribe()
                        manager.connection.apply {
                            // The built packet is posted to the connection's handler. The state
                            // changes to SUBSCRIBE_SENT on this thread, after the post.
                            handler.post(ResultTask(this, 13, packet))
                        }
                        subscription.setState(SubscriptionState.SUBSCRIBE_SENT)
                    } catch (e: ProtocolException) {
                        // When building fails, the subscription is removed by name and marked
                        // FAILED. The error is posted on the manager's handler only when
                        // subscription.error is not null.
                        manager.subscriptions.remove(subscription!!.name)
                        subscription.setState(SubscriptionState.FAILED)
                        if (subscription.error != null) {
                            manager.handler.post(ValueTask(subscription, 12, e))
                        }
                    }
                }
            }
            12 -> (target as Handler).handle(argument as Packet)
            13 -> (target as Renderer).playerListener.owner.eventListener.onFrame(argument as Update)
            14 -> (target as Renderer).playerListener.owner.eventListener.onTag(argument as String)
            15 -> {
                (target as L_2).apply {
                    val tag = argument as L_2.b_2
                    // The tag is removed from both b and c.
                    b.remove(tag)
                    c.remove(tag)
                }
            }
            16 -> (target as Dispatcher).addObserverForBackInvoker(argument as Callback)
            17 -> {
                (target as ScannerHandler).apply {
                    // The error code is "MobileScanner" and the message is the argument. If no
                    // result is pending, nothing is sent. Clearing pendingResult afterwards means
                    // these branches answer a given result at most once.
                    pendingResult?.error("MobileScanner", argument as String?, null)
                    pendingResult = null
                }
            }
            18 -> {
                (target as ScannerHandler).apply {
                    // The reply is a map with a fixed "name" of "barcode" and the list under
                    // "data".
                    pendingResult?.success(
                        mapOf(
                            Pair("name", "barcode"),
                            Pair("data", argument as List<*>?)
                        )
                    )
                    pendingResult = null
                }
            }
            19 -> {
                val handler = target as CompressHandler
                // This cast only checks the type. After it, argument is smart-cast to Context
                // where it is passed to compress.
                argument as Context
                // The arguments come as a positional list of eleven values, read from index 0 to
                // 10. Their order and types must match these casts.
                val params = handler.call.arguments as List<Any>
                val path = params[0] as String
                val width = params[1] as Int
                val height = params[2] as Int
                val quality = params[3] as Int
                val targetPath = params[4] as String
                val rotate = params[5] as Int
                val keepExif = params[6] as Boolean
                val format = params[7] as Int
                val inSampleSize = params[8] as Boolean
                val numberOfRetries = params[9] as Int
                val minimumFileSize = params[10] as Int


                // If no handler exists for the format, an error is reported and the branch returns
                // before any file is opened.
                val compressor = Formats.handlers.get(format)

                if (compressor == null) {
                    Platform.log("No support format.")
                    Results.error(
                        handler, "unsupported_format", "No handler for format=$format"

                    )

                    return
                }

                // The stream is declared outside the try so the finally block can close it.
                var fos: OutputStream? = null

                try {
                    var orientation = 0

                    if (keepExif) {
                        val sourceFile = File(path)

                        try {
                            // Any failure while reading the EXIF data leaves orientation at 0.
                            orientation = ExifReader(sourceFile.absolutePath).orientation()
                        } catch (e: Exception) {
                            // Ignore if exif is poor
                        }
                    }

                    val targetWidth: Int
                    val targetHeight: Int

                    // At 90 or 270 degrees the width and height are swapped. For example,
                    // 1920x1080 with orientation 90 becomes a target of 1080x1920.
                    if (orientation == 90 || orientation == 270) {
                        targetWidth = height
                        targetHeight = width
                    } else {
                        targetWidth = width
                        targetHeight = height
                    }

                    // The sum is not reduced modulo 360. For example, rotate 270 plus orientation
                    // 180 gives 450.
                    val realRotate = rotate + orientation
                    // The result of mkdirs is ignored. A target path without a parent directory
                    // skips this step.
                    File(targetPath).parentFile?.mkdirs()

                    // Opening the stream creates the target file, or truncates it if it already
                    // exists.
                    fos = FileOutputStream(File(targetPath))
                    compressor.compress(
                        argument,
                        path,
                        fos,
                        targetWidth,
                        targetHeight,
                        quality,
                        realRotate,
                        inSampleSize,
                        numberOfRetries,
                        minimumFileSize
                    )

                    // Success is reported only after compress returns without throwing.
                    handler.onSuccess(targetPath)
                } catch (e: Exception) {
                    if (Config.COPY_EXCEPTION_STACK_TRACE) {
                        e.printStackTrace()
                    }

                    // Any Exception from the EXIF branch, opening the stream or compressing is
                    // reported with the code "unknown". If the exception has no message, "compress
                    // failed" is used.
                    Results.error(
                        handler, "unknown", e.message ?: "compress failed"

                    )
                } finally {
                    // The stream is closed on both success and failure. It is null only if the
                    // failure came before it was opened.
                    fos?.close()
                }
            }
            // If the target is null, no reply is sent.
            20 -> {
                (target as MethodChannel.Result?)?.success(argument)
            }
            21 -> {
                (target as k_2).b(argument as s_2)
            }
            22 -> {
                (argument as TotalCaptureResult).run {
                    // Matching listeners are collected first and removed afterwards. Removing them
                    // during forEach would modify the set while it is being iterated.
                    val removes = HashSet<Tracker.Listener>()

                    (target as Tracker.Pending).listeners.forEach {
                        // Inside run, `this` is the TotalCaptureResult, and each listener tests
                        // it.
                        if (it.matches(this)) {
                            removes.add(it)
                        }
                    }
                    if (!removes.isEmpty()) {
                        target.listeners.removeAll(removes)
                    }
                }
            }

            23 -> {
                (target as CameraController).run {
                    val key = argument as String

                    // This is logged before the lookup, so it appears even for a key that is not
                    // tracked.
                    log("Use case $key INACTIVE", null)
                    if (useCases.attachInfo.containsKey(key)) {
                        val attachState = useCases.attachInfo.getValue(key)
                        // The entry is removed only when attachState.attached is false. updateRepeating
                        // runs even when the key is absent.
                        attachState.active = false

                        if (!attachState.attached) {
                            useCases.attachInfo.remove(key)
                        }
                    }

                    updateRepeating()
                }
            }
            24 -> {
                (target as CameraController).also { c ->
                    (argument as ArrayList<CameraController.Attached>).run {
                        // Only use cases that are still attached when the task runs are detached
                        // and listed. The others in the argument are skipped.
                        val cachedDetachedUseCaseKeys: ArrayList<Any> = ArrayList()
                        var previewUseCaseDetached = false

                        forEach { attached ->
                            if (c.useCases.isAttached(attached.key())) {
                                c.useCases.attachInfo.remove(attached.key())
                                cachedDetachedUseCaseKeys.add(attached.key())
                                // The class is compared by identity, so a subclass of
                                // PreviewUseCase does not count as a preview.
                                if (attached.useCaseClass() === PreviewUseCase::class.java) {
                                    previewUseCaseDetached = true
                                }
                            }
                        }

                        // If nothing was detached, there is no log, no session change and no
                        // close.
                        if (!cachedDetachedUseCaseKeys.isEmpty()) {
                            c.log(
                                "Use cases [" + TextUtils.join(", ", cachedDetachedUseCaseKeys) + "] now DETACHED for camera",
                                null
                            )

                            if (previewUseCaseDetached) {
                                // Only checks that the resources are present
                                c.session.resources.javaClass
                            }

                            // updateAll runs before the active-and-attached check that decides
                            // between disabling the controller and starting a session.
                            c.updateAll()
                            // With useCases.activeAndAttachedKeys() empty, the controller is disabled instead of
                            // starting a session.
                            if (c.useCases.activeAndAttachedKeys().isEmpty()) {
                                c.session.controller.enabled = false
                            } else {
                                c.startSession()
                            }

                            // When useCases.attachedKeys() is empty, the session is stopped and the camera
                            // closed. Otherwise the repeating request is rebuilt, and capture
                            // restarts only in OPENED.
                            if (c.useCases.attachedKeys().isEmpty()) {
                                // The order is: stop the session, release the surfaces, stop
                                // repeating, create the closing token, then change state by the
                                // current state.
                                c.session.stop()
                                c.releaseSurfaces()

                                c.session.setRepeating(false)
                                c.pendingClose = c.createClosingToken()

                                c.log("Closing camera.", null)

                                when (c.state) {
                                    CameraController.State.PENDING_OPEN -> {
                                        // Moving from PENDING_OPEN back to INITIALIZED requires
                                        // that no device is held.
                                        Preconditions.checkState(
                                            c.device == null,
                                            null
                                        )
                                        c.setState(CameraController.State.INITIALIZED)
                                    }
                                    CameraController.State.OPENED, CameraController.State.CONFIGURED -> {
                                        c.setState(CameraController.State.CLOSING)
                                        c.closeCamera()
                                    }
                                    CameraController.State.OPENING, CameraController.State.REOPENING -> {
                                        // shouldCloseNow is asked before the state becomes
                                        // CLOSING. The state changes to CLOSING whatever the
                                        // answer is, but finishClose runs only when closing is
                                        // allowed now.
                                        val canClose = c.opener.shouldCloseNow()
                                        c.setState(CameraController.State.CLOSING)
                                        if (canClose) {
                                            // Finishing the close at once requires that a capture
                                            // session is present.
                                            Preconditions.checkState(
                                                c.hasCaptureSession(),
                                                null
                                            )
                                            c.finishClose()
                                        }
                                    }
                                    else -> c.log(
                                        "close() ignored due to being in state: " + c.state,
                                        null
                                    )
                                }
                            } else {
                                // While use cases are still attached, the repeating request is
                                // rebuilt and surfaces are released. CONFIGURED and other states
                                // do not restart capture.
                                c.updateRepeating()
                                c.releaseSurfaces()

                                if (c.state == CameraController.State.OPENED) {
                                    c.startCapture()
                                }
                            }
                        }
                    }
                }

            }
            else -> {
                (target as RequestQueue).apply {
                    // If processor is null, requireNonNull throws before anything is enqueued. The
                    // argument itself may be null.
                    Objects.requireNonNull(processor)
                    processor!!.enqueue(argument as QueuedRequest?)
                }
            }
        }
    }
}
