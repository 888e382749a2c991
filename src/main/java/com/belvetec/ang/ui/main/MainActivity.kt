/*
 * Hosts the home screen. It collects the view model's groups, selection and message, plus
 * FireVpnService.running, into Compose state, builds the status line from the message or the
 * running state, and routes each MainAction to the view model or to the VPN service. Starting the
 * VPN goes through the system consent step when VpnService.prepare asks for it, and the service
 * gets the current server's link in its start intent. Stopping sends the service a stop action
 * instead of calling stopService.
 */
package com.belvetec.ang.ui.main

import android.content.ClipboardManager
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.service.FireVpnService

/** The start: shows FireVpnHome with the view model's state and carries out each MainAction. */
class MainActivity : ComponentActivity() {
    private val mainViewModel: MainViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    /** The user's answer to VpnService.prepare's consent dialog. */
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Any other result, such as the user declining, leaves the VPN off without a message.
        if (it.resultCode == RESULT_OK) startVpn()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val groups by mainViewModel.groups.collectAsStateWithLifecycle()
            val selectedGuid by mainViewModel.selectedGuid.collectAsStateWithLifecycle()
            val isRunning by FireVpnService.running.collectAsStateWithLifecycle()
            val message by mainViewModel.message.collectAsStateWithLifecycle()
            var tvLink by remember { mutableStateOf(false) }
            val statusText = message.ifEmpty { stringResource(if (isRunning) R.string.status_running else R.string.status_stopped) }
            FireVpnHome(PaddingValues(), mainViewModel, groups, selectedGuid, isRunning, statusText) { action ->
                when (action) {
                    is MainAction.UpdateGroupSubscription -> mainViewModel.updateGroup(action.id)
                    MainAction.ToggleService -> toggleService()
                    MainAction.TvLink -> tvLink = true
                    // An empty clipboard gives null here; importLinks treats that as empty text
                    // and answers with the no-link message.
                    MainAction.ImportClipboard -> mainViewModel.import(
                        getSystemService(ClipboardManager::class.java)?.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString(),
                    )
                    MainAction.TestCurrentServer -> mainViewModel.testCurrentServer()
                    is MainAction.SelectServer -> mainViewModel.selectServer(action.guid)
                }
            }
            if (tvLink) FireTvLink(mainViewModel::importLinks) { tvLink = false }
        }
    }

    private fun toggleService() {
        // Clearing first drops an old error, so the status line follows the new state.
        mainViewModel.message.value = ""
        when {
            FireVpnService.running.value ->
                startService(Intent(this, FireVpnService::class.java).setAction(FireVpnService.ACTION_STOP))
            mainViewModel.currentServer() == null -> mainViewModel.message.value = getString(R.string.status_add_server)
            else -> VpnService.prepare(this)?.let { vpnConsent.launch(it) } ?: startVpn()
        }
    }

    private fun startVpn() {
        // The server is looked up again because the consent result may arrive later, after the
        // selection changed.
        val server = mainViewModel.currentServer() ?: return
        startService(Intent(this, FireVpnService::class.java).putExtra(FireVpnService.EXTRA_LINK, server.profile.link))
    }
}
