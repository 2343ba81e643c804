// Stand-in for a renamed library class (package B0): a read-only List<Int> view of the range
// [b, c) of the int array a.
package B0

class b(@JvmField val a: IntArray, @JvmField val b: Int, @JvmField val c: Int) :
    AbstractList<Int>(), RandomAccess {
    override val size: Int
        get() = c - b

    override fun get(index: Int): Int {
        if (index < 0 || index >= size) throw IndexOutOfBoundsException("index: $index, size: $size")
        return a[b + index]
    }
}
