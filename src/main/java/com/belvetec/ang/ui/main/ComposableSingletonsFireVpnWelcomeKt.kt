/*
 * Stores four button labels as composable lambdas created once in a singleton, so recomposition
 * passes the same instances instead of new ones. Each renders a string resource and takes a
 * RowScope receiver to fill button content slots.
 */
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
    val botLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.firevpn_welcome_bot))
    }
    
    /**
     * Only this label is bold, which sets it apart from the other three.
     */
    val pasteLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.firevpn_welcome_paste), fontWeight = FontWeight.Bold)
    }
    
    val siteLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.firevpn_welcome_site))
    }
    
    val scanLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.firevpn_welcome_scan))
    }
}
