// Stand-ins for renamed coroutine library pieces (package V1): o is a state completed with the
// exception a; w holds e_3, the marker of a state still waiting for its children, and p, which
// unboxes a state (states are never boxed here, so it answers the state itself).
package V1

class o(@JvmField val a: Throwable, @JvmField var handled: Boolean)

object w {
    @JvmField
    val e_3: Any = Any()

    @JvmStatic
    fun p(state: Any?): Any? = state
}
