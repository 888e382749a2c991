/*
 * Draws the home screen from a list of subscription groups and the service state. Connect,
 * refresh, import, test and server choices go upward through onAction as MainAction values, while
 * the invite button opens its target itself. FireVpnHome picks one group with shownGroup and
 * collects that group's servers from the view model. It passes the group to SubscriptionCard and
 * UsageTiles, which read its usageInfo for the title, expiry and traffic. A two-pane TV layout or
 * a scrolling phone column is chosen, and both share one FocusRequester with ConnectButton. A
 * local picker flag opens ServerPicker, and a pick closes the sheet and sends SelectServer.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.util.Utils
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Target passed to Utils.openUri by the invite card's button; no other code here reads it.
 */
private const val INVITE_URL = "https://invite.example/bot?start=invite"

/** Dark ember palette. */
private val Ember = Color(0xFF120305)
internal val Card = Color(0xFF1A0608)
private val Tile = Color(0xFF220A0C)
internal val Flame = Color(0xFFFF6A1F)
private val FireRed = Color(0xFFE8203C)
private val Gold = Color(0xFFFFB02E)
internal val TextMain = Color(0xFFFFF3EC)
private val TextDim = Color(0xFFC9A59A)

/**
 * Glowing flame border — gradient outline + outer shadow (gold → flame → fire red).
 */
private fun Modifier.fireGlow(shape: Shape, glow: Dp = 14.dp, strong: Boolean = false): Modifier = this
    .shadow(elevation = glow, shape = shape, ambientColor = Flame, spotColor = Flame)
    .border(
        BorderStroke(if (strong) 2.dp else 1.5.dp, Brush.verticalGradient(listOf(Gold, Flame, FireRed))),
        shape,
    )

// Pick the group that carries usage data, else the first one not keyed
// DEFAULT_GROUP, else the first. groups must be non-empty, because first() throws
// NoSuchElementException on an empty list.
internal fun shownGroup(groups: List<GroupMapItem>) =
    groups.firstOrNull { it.usageInfo != null } ?: groups.firstOrNull { it.id != DEFAULT_GROUP } ?: groups.first()

/**
 * FireVPN subscription-style home: invite promo card, a subscription block with the
 * connect button, usage tiles, status line and a server picker sheet.
 */
@Composable
fun FireVpnHome(
    contentPadding: PaddingValues,
    mainViewModel: MainViewModel,
    groups: List<GroupMapItem>,
    selectedGuid: String?,
    isRunning: Boolean,
    statusText: String,
    onAction: (MainAction) -> Unit,
) {
    // Recomputed on every recomposition, so a change in which group carries usageInfo switches the
    // shown group, and the server flow below is then collected for the new id.
    val group = shownGroup(groups)
    // Servers of the shown group only; collectAsStateWithLifecycle stops collecting while the
    // lifecycle is below STARTED, so the list can lag until the screen is visible again.
    val servers = mainViewModel
        .serverGroupState(group.id)
        .collectAsStateWithLifecycle()
        .value
        .servers
    // Null when selectedGuid is null or belongs to another group; then SubscriptionCard gets a
    // null name and shows a spacer instead of the server label.
    val selectedCache = servers.firstOrNull { it.guid == selectedGuid }
    // Local sheet flag: onSwap sets it, and both a pick and a dismiss clear it, so the sheet lives
    // only in this composition and is closed again after a configuration change unless restored
    // elsewhere.
    var picker by remember { mutableStateOf(false) }
    val isTv = rememberIsTv()
    // One requester shared by both layouts; ConnectButton attaches it, and only the TV branch asks
    // for focus with it.
    val connectFocus = remember { FocusRequester() }

    // On TV the main pane is split in two: controls on the left, the phoenix illustration on the right.
    if (isTv) {
        // contentPadding is applied before the fixed 40/20 dp padding, so system insets and screen
        // margins add up rather than overlap.
        Row(
            Modifier
                .fillMaxSize()
                .background(Ember)
                .padding(contentPadding)
                .padding(horizontal = 40.dp, vertical = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(32.dp),
        ) {
            // Weights 1.3 to 1 give the controls about 57% of the width (1.3 / 2.3) and the
            // illustration the rest; the column scrolls on its own so the image stays fixed.
            Column(
                Modifier
                    .weight(1.3f)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The connect button is passed as the card's trailing slot, so it renders inside
                // the card below the title row.
                SubscriptionCard(group, selectedCache?.profile?.remarks, onRefresh = {
                    onAction(MainAction.UpdateGroupSubscription(group.id))
                }, onSwap = { picker = true }) {
                    ConnectButton(
                        isRunning = isRunning,
                        focusRequester = connectFocus,
                        onClick = { onAction(MainAction.ToggleService) },
                    )
                }
                // The TV variant uses a different label string from the phone variant.
                UsageTiles(
                    group,
                    pasteLinkLabel = stringResource(R.string.firevpn_tv_add),
                    onPasteLink = {
                        onAction(
                            if (isTv) MainAction.TvLink else MainAction.ImportClipboard,
                        )
                    },
                )
                // Clickable only while isRunning; when stopped, taps do nothing, so a server test
                // is never requested without a running service.
                Text(
                    statusText,
                    color = TextDim,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable(enabled = isRunning) { onAction(MainAction.TestCurrentServer) },
                )
            }
            // ContentScale.Fit keeps the whole illustration visible inside its weighted pane,
            // unlike the cropped version in InviteCard.
            Image(
                painter = painterResource(R.drawable.firevpn_phoenix),
                contentDescription = null,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                contentScale = ContentScale.Fit,
            )
        }
        // Runs once when the TV layout enters composition. requestFocusSafely absorbs the
        // IllegalStateException that requestFocus throws if the connect button's requester is not
        // attached yet.
        LaunchedEffect(Unit) { connectFocus.requestFocusSafely() }
    } else {
        // verticalScroll comes after contentPadding, so the insets stay fixed while the inner
        // 18/14 dp padding scrolls along with the content.
        Column(
            Modifier
                .fillMaxSize()
                .background(Ember)
                .padding(contentPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The invite promo appears only in the phone layout.
            InviteCard()
            SubscriptionCard(group, selectedCache?.profile?.remarks, onRefresh = {
                onAction(MainAction.UpdateGroupSubscription(group.id))
            }, onSwap = { picker = true }) {
                ConnectButton(
                    isRunning = isRunning,
                    focusRequester = connectFocus,
                    onClick = { onAction(MainAction.ToggleService) },
                )
            }
            UsageTiles(
                group,
                pasteLinkLabel = stringResource(R.string.firevpn_paste_link),
                onPasteLink = { onAction(MainAction.ImportClipboard) },
            )
            // Same rule as the TV status line: it accepts a tap only while the service runs.
            Text(
                statusText,
                color = TextDim,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = isRunning) { onAction(MainAction.TestCurrentServer) },
            )
            // Adds space equal to the navigation bar inset at the end of the scroll, so the last
            // line can be scrolled clear of the bar.
            Spacer(Modifier.navigationBarsPadding())
        }
    }

    // Drawn after and outside both layouts, so the same sheet serves TV and phone.
    if (picker) {
        // Servers are reduced to (guid, remarks) pairs; the picker sees only these and returns a
        // guid.
        ServerPicker(
            servers = servers.map { it.guid to it.profile.remarks },
            selectedGuid = selectedGuid,
            onPick = {
                picker = false
                onAction(MainAction.SelectServer(it))
            },
            onDismiss = { picker = false },
        )
    }
}

/**
 * Static promo card: title, a subtitle with a highlighted bonus part, the illustration and a
 * button that opens INVITE_URL.
 */
@Composable
private fun InviteCard() {
    // Read during composition because Utils.openUri needs a Context and the click lambda cannot
    // call composable accessors.
    val context = LocalContext.current
    // fireGlow comes before clip so the shadow and outline are drawn outside the rounded clip
    // rather than cut by it.
    Column(
        Modifier
            .fillMaxWidth()
            .fireGlow(RoundedCornerShape(28.dp))
            .clip(RoundedCornerShape(28.dp))
            .background(Brush.verticalGradient(listOf(Color(0xFF0E0204), Color(0xFF1C0507)))),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(22.dp))
        Text(
            stringResource(R.string.firevpn_invite_title),
            color = TextMain,
            fontSize = 34.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 16.dp),
            lineHeight = 36.sp,
        )
        Spacer(Modifier.height(8.dp))
        // Three string resources are joined, with only the middle bonus part drawn in Gold and
        // bold, so translators can place the bonus anywhere in the sentence.
        val sub = buildAnnotatedString {
            append(stringResource(R.string.firevpn_invite_sub_start))
            withStyle(SpanStyle(color = Gold, fontWeight = FontWeight.Bold)) {
                append(stringResource(R.string.firevpn_invite_sub_bonus))
            }
            append(stringResource(R.string.firevpn_invite_sub_end))
        }
        Text(
            sub,
            color = TextMain,
            fontSize = 17.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        // Crop fills the full width at a fixed 210 dp height, trimming the image edges instead of
        // letterboxing.
        Image(
            painter = painterResource(R.drawable.firevpn_phoenix),
            contentDescription = null,
            modifier =
            Modifier
                .fillMaxWidth()
                .height(210.dp),
            contentScale = ContentScale.Crop,
        )
        GlowButton(
            text = stringResource(R.string.firevpn_invite_button),
            filled = false,
            onClick = { Utils.openUri(context, INVITE_URL) },
            modifier = Modifier.padding(start = 18.dp, end = 18.dp, bottom = 18.dp),
        )
    }
}

/**
 * Card with a title row (name, chosen server, refresh and swap buttons) and a slot below it filled
 * by extraAction.
 */
@Composable
private fun SubscriptionCard(
    group: GroupMapItem,
    serverName: String?,
    onRefresh: () -> Unit,
    onSwap: () -> Unit,
    extraAction: @Composable () -> Unit,
) {
    val usage = group.usageInfo
    Column(
        Modifier
            .fillMaxWidth()
            .fireGlow(RoundedCornerShape(24.dp), glow = 10.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Card)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Title fallback chain: a non-blank usage title, else the group remarks, else
            // "FireVPN"; for example, a blank title with remarks "Main" shows "Main".
            Text(
                usage?.title?.takeIf { it.isNotBlank() } ?: group.remarks.ifBlank { "FireVPN" },
                color = TextMain,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            // With a name, the title takes only the space it needs (fill = false) and the name
            // gets the remainder; without one, the weighted spacer still pushes both icon buttons
            // to the right edge.
            if (!serverName.isNullOrBlank()) {
                Spacer(Modifier.width(10.dp))
                Text(
                    serverName,
                    color = Flame,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            } else {
                Spacer(Modifier.weight(1f))
            }
            IconButton(onClick = onRefresh, modifier = Modifier.tvFocus(CircleShape)) {
                Icon(painterResource(R.drawable.ic_refresh_24dp), stringResource(R.string.title_sub_update), tint = Flame, modifier = Modifier.size(22.dp))
            }
            IconButton(onClick = onSwap, modifier = Modifier.tvFocus(CircleShape)) {
                Icon(
                    painterResource(R.drawable.ic_play_24dp),
                    stringResource(R.string.firevpn_pick_server),
                    tint = TextMain,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
        // Slot supplied by the caller; FireVpnHome passes ConnectButton here.
        extraAction()
    }
}

/**
 * Two equal tiles: subscription status with expiry and a paste or add action, and traffic used
 * against the total.
 */
@Composable
private fun UsageTiles(
    group: GroupMapItem,
    pasteLinkLabel: String,
    onPasteLink: () -> Unit,
) {
    val usage = group.usageInfo
    // Expiry is compared in seconds; this value is read at composition, so the active state
    // changes only when the tile recomposes.
    val nowSec = System.currentTimeMillis() / 1000
    // expire 0 means no end date and counts as active; otherwise it must lie after now. For
    // example, expire = nowSec + 3600 is active, while expire = nowSec is not. Missing usage is
    // always inactive.
    val active = usage != null && (usage.expire == 0L || usage.expire > nowSec)
    // IntrinsicSize.Min with fillMaxHeight on each tile makes both as tall as the taller one,
    // which is the tile carrying the action.
    Row(
        Modifier.height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        InfoTile(
            label = stringResource(if (active) R.string.firevpn_sub_active else R.string.firevpn_sub_inactive),
            value = when {
                usage == null -> "—"
                // expire 0 shows the forever label rather than a date at the epoch.
                usage.expire == 0L -> stringResource(R.string.firevpn_sub_forever)
                else -> stringResource(
                    R.string.firevpn_sub_until,
                    DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(Date(usage.expire * 1000)),
                )
            },
            modifier =
            Modifier
                .weight(1f)
                .fillMaxHeight(),
            action = {
                Text(
                    pasteLinkLabel,
                    color = Flame,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier =
                    Modifier
                        .tvFocus(RoundedCornerShape(10.dp))
                        .clip(RoundedCornerShape(10.dp))
                        .border(1.dp, Color(0x66FF6A1F), RoundedCornerShape(10.dp))
                        .clickable(onClick = onPasteLink)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
            },
        )
        // Shows used traffic (upload plus download) against the total; a total of 0 or less prints
        // ∞. For example, 1536 used and 0 total gives "1.5 KB / ∞".
        InfoTile(
            label = stringResource(R.string.firevpn_sub_traffic),
            value = usage?.let { "${bytes(it.upload + it.download)} / ${if (it.total > 0) bytes(it.total) else "∞"}" } ?: "—",
            modifier =
            Modifier
                .weight(1f)
                .fillMaxHeight(),
        )
    }
}

/**
 * Tile with a label, a one-line value cut with an ellipsis, and an optional action below,
 * separated by a 10 dp gap only when the action exists.
 */
@Composable
private fun InfoTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    Column(
        modifier =
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Tile)
            .border(1.dp, Color(0x33FF6A1F), RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = Flame, fontSize = 13.sp)
        Spacer(Modifier.height(4.dp))
        Text(value, color = TextMain, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (action != null) {
            Spacer(Modifier.height(10.dp))
            action()
        }
    }
}

/**
 * Full-width 52 dp button; filled picks the bright horizontal gradient, otherwise a dark vertical
 * one.
 */
@Composable
private fun GlowButton(
    text: String,
    filled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // One shape object is shared by the focus ring, glow, clip and background so their outlines
    // match.
    val shape = RoundedCornerShape(18.dp)
    val bg =
        if (filled) {
            Brush.horizontalGradient(listOf(Flame, FireRed))
        } else {
            Brush.verticalGradient(listOf(Color(0xFF2A0B0D), Card))
        }
    Box(
        modifier =
        modifier
            .tvFocus(shape)
            .fillMaxWidth()
            .height(52.dp)
            .fireGlow(shape, glow = 8.dp)
            .clip(shape)
            .background(bg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Large toggle button whose label, gradient and glow depend on isRunning; the click itself only
 * forwards onClick.
 */
@Composable
private fun ConnectButton(
    isRunning: Boolean,
    focusRequester: FocusRequester,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(26.dp)
    val bg =
        if (isRunning) {
            Brush.horizontalGradient(listOf(Flame, FireRed))
        } else {
            Brush.verticalGradient(listOf(Color(0xFF2A0B0D), Color(0xFF160406)))
        }
    // focusRequester is the first modifier so the requester attaches to this whole button, letting
    // the TV effect focus it.
    Box(
        modifier =
        Modifier
            .focusRequester(focusRequester)
            .tvFocus(shape)
            .fillMaxWidth()
            .height(110.dp)
            .fireGlow(shape, glow = if (isRunning) 28.dp else 18.dp, strong = true)
            .clip(shape)
            .background(bg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(if (isRunning) R.string.firevpn_disconnect else R.string.firevpn_connect),
            color = TextMain,
            fontSize = 32.sp,
            fontWeight = FontWeight.Black,
        )
    }
}

/**
 * Bottom sheet listing (guid, remarks) pairs; a row reports its guid through onPick, and
 * dismissing calls onDismiss without a choice.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ServerPicker(
    servers: List<Pair<String, String>>,
    selectedGuid: String?,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Card) {
        Text(
            stringResource(R.string.firevpn_pick_server),
            color = TextMain,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        )
        // Remembered inside the sheet, so a new requester is created each time the sheet opens.
        val focusRequester = remember { FocusRequester() }
        LazyColumn(Modifier.padding(bottom = 24.dp)) {
            items(
                servers.size,
                key = ItemKeyAt({ (it as Pair<*, *>).first!! }, servers),
                contentType = ItemContentTypeAt(NullContentType, servers),
            ) { index ->
                // Only the selected row takes the focus requester, so TV focus lands on it.
                ServerPickerItem(servers, index, selectedGuid.orEmpty(), focusRequester, onPick)
            }
        }
        // Focus is requested only if some row has the selected guid, because only that row
        // attaches the requester.
        if (rememberIsTv() && servers.any { it.first == selectedGuid }) {
            LaunchedEffect(Unit) { focusRequester.requestFocusSafely() }
        }
    }
}

/**
 * Formats a byte count with 1024 steps up to TB. Examples: 500 gives "500 B", 1536 gives "1.5 KB",
 * and 1024^5 stays at "1024.0 TB" because the loop stops at the last unit.
 */
private fun bytes(n: Long): String {
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var v = n.toDouble()
    var i = 0
    // Negative or sub-1024 values skip the loop, leaving i at 0, so they print as whole bytes.
    while (v >= 1024 && i < units.lastIndex) {
        v /= 1024
        i++
    }
    // Bytes print the raw Long without decimals; larger units get one decimal using the default
    // locale's separator.
    return if (i == 0) "$n B" else String.format(Locale.getDefault(), "%.1f %s", v, units[i])
}
