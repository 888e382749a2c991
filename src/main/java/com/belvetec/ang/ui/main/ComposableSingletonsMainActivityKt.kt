/*
 * Holds two button labels as reusable composable lambdas in a singleton object, ready for RowScope
 * content slots.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R

/**
 * Composable singletons for MainActivity.kt
 */
object ComposableSingletonsMainActivityKt {
    /**
     * Neither label sets a font size or colour, so both take them from the enclosing text style
     * and content colour.
     */
    val updateLaterLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.firevpn_update_later))
    }
    
    val updateNowLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.update_now))
    }
}
