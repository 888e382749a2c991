/*
 * Runs the VPN session: each start command first tears down any running core and tunnel, then,
 * given a link and no stop action, builds a TUN interface and starts ProxyCore on its descriptor.
 * A stop intent, a missing link or an establish() that returns null all end in stopSelf.
 * MainActivity reads the shared running flow to show Connect or Disconnect.
 */
package com.belvetec.ang.service

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.belvetec.ang.R
import kotlinx.coroutines.flow.MutableStateFlow
import libcore.ProxyCore
import java.net.InetAddress

/** Builds the TUN interface and hands it and the server's link to the proxy core. */
class FireVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stopping first means a new link replaces the old session instead of running beside it.
        stopCore()
        val link = intent?.takeIf { it.action != ACTION_STOP }?.getStringExtra(EXTRA_LINK)
        tun = link?.let {
            Builder()
                .setSession(getString(R.string.app_name))
                .addAddress(InetAddress.getByName("10.10.14.1"), 30)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .establish()
        }
        val fd = tun
        if (link == null || fd == null) {
            stopSelf()
        } else {
            // The core gets only the raw descriptor number; tun keeps the ParcelFileDescriptor
            // open until stopCore closes it.
            ProxyCore.start(link, fd.fd)
            running.value = true
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopCore()
        super.onDestroy()
    }

    private fun stopCore() {
        ProxyCore.stop()
        tun?.close()
        tun = null
        running.value = false
    }

    companion object {
        const val ACTION_STOP = "com.belvetec.ang.action.STOP_VPN"
        const val EXTRA_LINK = "link"

        /** Whether the VPN runs: the state the connect button shows. */
        val running = MutableStateFlow(false)
    }
}
