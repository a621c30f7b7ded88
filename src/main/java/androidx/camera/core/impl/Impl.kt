package androidx.camera.core.impl

interface k_2 {
    fun b(value: s_2)
}

class s_2

/** Use cases by key, each attached (c) and active (d) or not. */
class o0_2 {
    val b = LinkedHashMap<String, a_2>()

    fun d(key: String) = b[key]?.c == true

    fun b() = b.filterValues { it.c }.keys

    fun c() = b.filterValues { it.c && it.d }.keys

    class a_2(var c: Boolean, var d: Boolean)
}
