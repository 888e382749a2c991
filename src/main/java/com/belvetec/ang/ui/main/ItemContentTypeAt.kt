/*
 * Maps a list index to the content type of that item.
 */
package com.belvetec.ang.ui.main

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?, private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
