// Stand-in for a renamed library class (package e2): bytes a, with the string c that they were
// made from cached beside them.
package e2

class e(@JvmField val a: ByteArray) {
    @JvmField
    var c: String? = null
}
