package com.belvetec.ang.ui.main

/** What a control of the home screen asks MainActivity to do. */
sealed interface MainAction {
    data class UpdateGroupSubscription(val id: String) : MainAction
    data object ToggleService : MainAction
    data object TvLink : MainAction
    data object ImportClipboard : MainAction
    data object TestCurrentServer : MainAction
    data class SelectServer(val guid: String) : MainAction
}
