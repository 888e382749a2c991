/*
 * Keeps two button labels as composable lambdas stored once in a singleton, so every use passes
 * the same instance; the RowScope receiver fits Material3 Button content slots.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R

/**
 * Composable singletons for FireTvLink.kt
 */
object ComposableSingletonsFireTvLinkKt {
    val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.firevpn_tv_retry), fontSize = 18.sp)
    }
    
    /**
     * Unlike the retry label, this one sets its colour from TextMain and keeps the default font
     * size.
     */
    val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.firevpn_tv_close), color = TextMain)
    }
}
