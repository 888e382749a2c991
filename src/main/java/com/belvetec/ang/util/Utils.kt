package com.belvetec.ang.util

import android.content.Context
import android.content.Intent
import android.net.Uri

object Utils {
    /** Opens uri in whatever app views it, a browser as a rule. */
    fun openUri(context: Context, uri: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
