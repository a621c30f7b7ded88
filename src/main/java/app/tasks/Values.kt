/*
 * Small value types: a coded surface result, a processing failure and a session holder.
 */
package app.tasks

import android.view.Surface
import session.Session

class SurfaceResult(val code: Int, val surface: Surface?)

class ProcessingException(message: String, cause: Throwable) : Exception(message, cause)

class SessionHandle(val session: Session)

class PreviewUseCase
