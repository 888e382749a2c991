package com.belvetec.ang.ui.main

/** Click action for a server row: reports the row's guid. */
internal class PickServerAction(
    private val onPick: (String) -> Unit, private val guid: String
) : () -> Unit {
    /**
     * The guid is fixed at construction, so each row reports its own.
     */
    override fun invoke() = onPick(guid)
}
