// Stand-in for a renamed library class (package G1): a is Throwable.addSuppressed found by
// reflection, or null where the runtime lacks it.
package G1

import java.lang.reflect.Method

object a_2 {
    @JvmField
    val a: Method? = runCatching {
        Throwable::class.java.getMethod("addSuppressed", Throwable::class.java)
    }.getOrNull()
}
