package com.zendelia.visx.sdk.connection

import java.util.Collections

/**
 * Shared by every HttpConnection: the requests waiting for a free slot, in FIFO order, and the ones
 * running on their own threads.
 */
class ConnectionManager {
    val queue: MutableList<Runnable> = Collections.synchronizedList(ArrayList())
    val activeConnections: MutableList<Runnable> = Collections.synchronizedList(ArrayList())

    companion object {
        var instance: ConnectionManager? = null
    }
}
