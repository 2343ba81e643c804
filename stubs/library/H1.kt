// Stand-in for a renamed library class (package H1): a is the running Android API level, or null
// off Android.
package H1

import android.os.Build

object a_2 {
    @JvmField
    val a: Int? = runCatching { Build.VERSION.SDK_INT }.getOrNull()
}
