/*
 * Lets a TV user type a subscription URL or share link into a dialog and import it. The text and
 * the last error live in remembered state. The button launches onImport in a coroutine scope bound
 * to the dialog's composition, stores the result as the error, and calls onDismiss only when that
 * result is null. While an error shows, the button's label switches to the retry label, and the
 * error stays until the next import attempt.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.belvetec.ang.R
import kotlinx.coroutines.launch

/**
 * TV dialog: a link typed with the remote is imported as Paste link imports the clipboard's.
 * onImport returns why the import failed, or null, which closes the dialog.
 */
@Composable
fun FireTvLink(onImport: suspend (String) -> String?, onDismiss: () -> Unit) {
    var link by remember { mutableStateOf("") }
    // Null means no attempt has failed yet; typing does not clear it, only the next import result
    // does.
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .clip(RoundedCornerShape(24.dp))
                .background(Card)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                link,
                { link = it },
                label = { Text(stringResource(R.string.firevpn_tv_link_hint)) },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = TextMain, unfocusedTextColor = TextMain),
            )
            error?.let { Text(it, color = Flame) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Because error is assigned before the check, a failure keeps the dialog open with
                // the reason shown and a success closes it; in MainActivity, onDismiss also resets
                // the tvLink flag.
                Button(
                    onClick = { scope.launch { error = onImport(link); if (error == null) onDismiss() } },
                    modifier = Modifier.tvFocus(ButtonDefaults.shape),
                    content = if (error == null) {
                        { Text(stringResource(R.string.firevpn_tv_add), fontSize = 18.sp) }
                    } else {
                        ComposableSingletonsFireTvLinkKt.retryLabel
                    },
                )
                // Both buttons get tvFocus outlines in their own shapes, so the D-pad position
                // shows on either.
                TextButton(onDismiss, Modifier.tvFocus(ButtonDefaults.textShape), content = ComposableSingletonsFireTvLinkKt.closeLabel)
            }
        }
    }
}
