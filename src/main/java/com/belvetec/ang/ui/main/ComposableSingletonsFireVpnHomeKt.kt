/*
 * Holds two icon lambdas once in a singleton, so callers reuse the same instances rather than
 * allocating new ones.
 */
package com.belvetec.ang.ui.main

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.belvetec.ang.R

/**
 * Composable singletons for FireVpnHome.kt
 */
object ComposableSingletonsFireVpnHomeKt {
    /**
     * A null contentDescription makes the icon decorative, so accessibility services announce
     * nothing for it. Flame tints it.
     */
    val swapIcon: @Composable () -> Unit = {
        Icon(painter = painterResource(id = R.drawable.ic_firevpn_swap_24dp), contentDescription = null, tint = Flame)
    }
    
    val refreshIcon: @Composable () -> Unit = {
        Icon(painter = painterResource(id = R.drawable.ic_refresh_24dp), contentDescription = null, tint = Flame)
    }
}
