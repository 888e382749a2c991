/*
 * Drives MainActivity under Robolectric through the home screen, clipboard import, subscription
 * refresh, VPN start and stop, server picking and the delay test. A local HttpServer on a free
 * port serves a subscription whose status the tests can change. Helpers paste text through the
 * real clipboard, wait for text that coroutines set later, and open the server picker. Service
 * starts are caught from Robolectric's shadows and delivered by hand, so each test runs the
 * service's onStartCommand itself.
 */
package com.belvetec.ang

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.service.FireVpnService
import com.belvetec.ang.ui.main.MainActivity
import com.belvetec.ang.ui.main.MainViewModel
import com.sun.net.httpserver.HttpServer
import libcore.ProxyCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.text.DateFormat
import java.util.Base64
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Port 0 lets the system pick a free port, which subscription reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * The status is read on each request, so setting it to 500 makes the next refresh fail.
     */
    private var status = 200
    private val subscription = "http://127.0.0.1:${server.address.port}/sub"

    init {
        server.createContext("/sub") { exchange ->
            exchange.responseHeaders.add("subscription-userinfo", "upload=1048576; download=2097152; total=10737418240; expire=4102444800")
            exchange.responseHeaders.add("profile-title", "base64:" + Base64.getEncoder().encodeToString("Ember Plan".toByteArray()))
            // The body is base64 of two links, so download takes the decode branch; Paris%20One
            // checks fragment decoding.
            val body = Base64.getEncoder().encode("trojan://p@127.0.0.1:1#Tokyo\nvless://u@127.0.0.1:2#Paris%20One\n".toByteArray())
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Polls for up to 5000 ms for any node containing the text, because imports and tests finish
     * on coroutines after the click returns.
     */
    private fun waitFor(text: String) = rule.waitUntil(5000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun paste(text: String) {
        ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("link", text))
        rule.onNodeWithText("Paste link").performClick()
        rule.waitForIdle()
    }

    private fun pickerShows(vararg names: String) {
        rule.onNodeWithContentDescription("Pick a server").performClick()
        names.forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun homeShowsCardTilesAndInvite() {
        rule.onNodeWithText("FireVPN").assertExists()
        rule.onNodeWithText("Connect").assertExists()
        rule.onNodeWithText("Inactive").assertExists()
        rule.onNodeWithText("Traffic").assertExists()
        rule.onNodeWithText("VPN is off").assertExists()
        rule.onNodeWithText("Invite").performClick()
        // Robolectric records the started activity instead of launching it, so the test checks the
        // view intent directly.
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://invite.example/bot?start=invite", intent.dataString)
    }

    @Test
    fun pastedSubscriptionShowsUsageAndServersOutlivesRestartAndFailedRefresh() {
        paste(subscription)
        waitFor("Ember Plan")
        // The expire header is in seconds; the test appends 000 for Date's milliseconds and
        // formats the date in the default medium style to match the card.
        val until = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(4102444800000))
        rule.onNodeWithText("until $until").assertExists()
        rule.onNodeWithText("Active").assertExists()
        rule.onNodeWithText("3.0 MB / 10.0 GB").assertExists()
        // A second view model reads the same preferences, standing for an app restart; the group
        // with usage is the subscription, since the default group has none.
        val restarted = MainViewModel(ApplicationProvider.getApplicationContext())
        val group = restarted.groups.value.first { it.usageInfo != null }
        assertEquals(listOf("Tokyo", "Paris One"), restarted.serverGroupState(group.id).value.servers.map { it.profile.remarks })
        status = 500
        rule.onNodeWithContentDescription("Update subscription").performClick()
        waitFor("Subscription update failed")
        pickerShows("Tokyo", "Paris One")
    }

    @Test
    fun pastedShareLinksAreAdded() {
        val vmess = Base64.getEncoder().encodeToString("""{"ps":"Oslo","add":"127.0.0.1","port":"443"}""".toByteArray())
        paste("vmess://$vmess\nss://YWVzOnB3@127.0.0.1:8388#Rome")
        pickerShows("Oslo", "Rome")
    }

    @Test
    fun emptyClipboardChangesNothing() {
        rule.onNodeWithText("Paste link").performClick()
        // With no clip at all, importLinks receives null and gives the no-link message.
        waitFor("No subscription URL or server link found")
        rule.onNodeWithText("FireVPN").assertExists()
        rule.onNodeWithText("Connect").performClick()
        rule.onNodeWithText("Add a server first").assertExists()
        assertNull(shadowOf(rule.activity.application).nextStartedService)
    }

    @Test
    fun connectWaitsForConsentAndDisconnectEndsService() {
        paste("trojan://p@127.0.0.1:1#Tokyo")
        rule.onNodeWithText("Connect").performClick()
        val app = shadowOf(rule.activity.application)
        // Nothing has started yet: prepare asked for consent, and startVpn waits for its result.
        assertNull(app.nextStartedService)
        // Answering the consent intent with RESULT_OK runs vpnConsent's callback, which starts the
        // service.
        shadowOf(rule.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, null) }
        val service = Robolectric.buildService(FireVpnService::class.java, app.nextStartedService).create().startCommand(0, 1)
        assertEquals("trojan://p@127.0.0.1:1#Tokyo", ProxyCore.config)
        rule.onNodeWithText("Disconnect").performClick()
        val stop = app.nextStartedService
        assertEquals(FireVpnService.ACTION_STOP, stop.action)
        // The stop intent goes to the same service instance, whose stopCore clears ProxyCore.
        service.get().onStartCommand(stop, 0, 2)
        rule.onNodeWithText("Connect").assertExists()
        assertNull(ProxyCore.config)
    }

    @Test
    fun pickedServerShowsOnCardAndIsConnected() {
        paste("trojan://p@127.0.0.1:1#Tokyo\ntrojan://p@127.0.0.1:2#Paris\ntrojan://p@127.0.0.1:3#Oslo")
        pickerShows("Tokyo", "Paris", "Oslo")
        rule.onNodeWithText("Paris").performClick()
        rule.onNodeWithText("Pick a server").assertDoesNotExist()
        rule.onNodeWithText("Paris").assertExists()
        // A null prepare result means consent is already granted, so Connect starts the service at
        // once.
        ShadowVpnService.setPrepareResult(null)
        rule.onNodeWithText("Connect").performClick()
        val started = shadowOf(rule.activity.application).nextStartedService
        assertEquals("trojan://p@127.0.0.1:2#Paris", started.getStringExtra(FireVpnService.EXTRA_LINK))
    }

    @Test
    fun serverTestShowsDelayOrFailure() {
        // Binding and closing a socket gives a port that most likely refuses connections; open
        // stays bound for the whole block, so connecting to it succeeds.
        val closed = ServerSocket(0).use { it.localPort }
        ServerSocket(0).use { open ->
            paste("trojan://p@127.0.0.1:${open.localPort}#Open\ntrojan://p@127.0.0.1:$closed#Closed")
            ShadowVpnService.setPrepareResult(null)
            rule.onNodeWithText("Connect").performClick()
            val app = shadowOf(rule.activity.application)
            val service = Robolectric.buildService(FireVpnService::class.java, app.nextStartedService).create().startCommand(0, 1)
            // No server was picked, so the first one, Open, is expected to be measured when the
            // status line is clicked.
            rule.onNodeWithText("VPN is on", substring = true).performClick()
            waitFor("Delay: ")
            pickerShows("Closed")
            rule.onNodeWithText("Closed").performClick()
            rule.onNodeWithText("Delay: ", substring = true).performClick()
            waitFor("Server test failed")
            // Destroying the service runs stopCore, so ProxyCore holds no config for later tests.
            service.destroy()
        }
    }
}
