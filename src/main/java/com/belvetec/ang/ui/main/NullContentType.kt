package com.belvetec.ang.ui.main

/** Default contentType for list items: always null. */
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Null for every item puts all items under one shared type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
