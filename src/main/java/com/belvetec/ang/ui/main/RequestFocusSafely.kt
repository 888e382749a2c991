package com.belvetec.ang.ui.main

import androidx.compose.ui.focus.FocusRequester

/** Requests focus, ignoring any failure. */
internal suspend fun FocusRequester.requestFocusSafely() {
    // Any exception from requestFocus, such as an unattached requester, is dropped.
    runCatching { requestFocus() }
}
