// Stand-ins for renamed channel classes (package X1) that hand on to kotlinx-coroutines' Channel:
// b suspends when full; n_2 takes an overflow (1 suspend, 2 drop oldest, 3 drop latest); e.b is
// the default capacity of a buffered channel.
package X1

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

open class b internal constructor(channel: Channel<Any?>) : Channel<Any?> by channel {
    constructor(capacity: Int, onUndeliveredElement: ((Any?) -> Unit)?) :
        this(Channel(capacity, BufferOverflow.SUSPEND, onUndeliveredElement))
}

class n_2(capacity: Int, onBufferOverflow: Int, onUndeliveredElement: ((Any?) -> Unit)?) :
    b(Channel(capacity, BufferOverflow.entries[onBufferOverflow - 1], onUndeliveredElement))

object e {
    @JvmField
    val b = 64
}
