// Stand-in for a renamed library class (package U1): a is the UTF-8 charset.
package U1

import java.nio.charset.Charset

object a_2 {
    @JvmField
    val a: Charset = Charsets.UTF_8
}
