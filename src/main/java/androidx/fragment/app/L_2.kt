/*
 * Keeps two separate lists, b and c, of the same b_2 element type.
 */
package androidx.fragment.app

class L_2 {
    val b = ArrayList<b_2>()
    val c = ArrayList<b_2>()

    class b_2
}
