package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.belvetec.ang.R

/**
 * Composable singletons for FireVpnWelcome.kt
 */
object ComposableSingletonsFireVpnWelcomeKt {
    /**
     * Each label is a RowScope lambda, so it only fits a row-scoped slot such as button content.
     */
    val lambda562702566: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.firevpn_welcome_bot))
    }
    
    /**
     * Only this label sets a bold weight; the others keep the default.
     */
    val lambda935487379: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.firevpn_welcome_paste), fontWeight = FontWeight.Bold)
    }
    
    val lambda1861639631: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.firevpn_welcome_site))
    }
    
    val lambdaNeg605959855: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.firevpn_welcome_scan))
    }
}
