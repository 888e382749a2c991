// Stand-in for the proxy core, the native library that carries the VPN traffic and can't be had
// here. It has only the calls the app makes: start and stop hold what a core would run, and the
// delay check really opens a TCP connection.
package libcore

import java.net.InetSocketAddress
import java.net.Socket

object ProxyCore {
    /** The share link of the server the core carries traffic to, null when stopped. */
    @Volatile var config: String? = null
        private set
    @Volatile var tunFd = -1
        private set

    fun start(config: String, tunFd: Int) {
        this.config = config
        this.tunFd = tunFd
    }

    fun stop() {
        config = null
        tunFd = -1
    }

    /** Milliseconds that a TCP connection to host:port takes to open; throws when it fails. */
    fun measureDelay(host: String, port: Int, timeoutMs: Int = 5000): Long {
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
        return (System.nanoTime() - start) / 1_000_000
    }
}
