package com.belvetec.ang.ui.main

import android.content.res.Configuration
import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

/** True when the device runs in UI mode television. */
@Composable
fun rememberIsTv(): Boolean {
    val uiMode = LocalConfiguration.current.uiMode
    return remember(uiMode) { uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION }
}

/** Outlines the focusable control that follows while it has focus, so the D-pad's place shows. */
fun Modifier.tvFocus(shape: Shape): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    onFocusChanged { focused = it.isFocused }.then(if (focused) Modifier.border(3.dp, TextMain, shape) else Modifier)
}
