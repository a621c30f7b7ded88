package androidx.camera.core.impl

interface k_2 {
    fun b(value: s_2)
}

class s_2

/** Use cases by key, each attached and active or not. */
class UseCaseAttachState {
    val attachInfo = LinkedHashMap<String, AttachInfo>()

    fun isAttached(key: String) = attachInfo[key]?.attached == true

    fun attachedKeys() = attachInfo.filterValues { it.attached }.keys

    fun activeAndAttachedKeys() = attachInfo.filterValues { it.attached && it.active }.keys

    class AttachInfo(var attached: Boolean, var active: Boolean)
}
