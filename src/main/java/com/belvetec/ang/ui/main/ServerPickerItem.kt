/*
 * Renders one server row in a lazy list, reading its guid and label from the pair at the given
 * index. Clicking the row passes that guid to onPick through PickServerAction. The row whose guid
 * equals selectedGuid is drawn in Flame and bold.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One pickable server row; the selected row takes the focus requester and shows a dot. */
@Composable
internal fun LazyItemScope.ServerPickerItem(
    items: List<Pair<String, String>>, index: Int,
    selectedGuid: String, selectedFocus: FocusRequester,
    onPick: (String) -> Unit
) {
    // The pair holds the guid first and the display label second, and index must lie within items.
    val server = items[index]
    val selected = server.first == selectedGuid
    // Only the selected row attaches selectedFocus, so when guids are unique at most one row holds
    // it.
    val rowMod = Modifier
        .then(if (selected) Modifier.focusRequester(selectedFocus) else Modifier)
        .tvFocus(RoundedCornerShape(12.dp)).fillMaxWidth()
        .clickable(onClick = PickServerAction(onPick, server.first))
        .padding(horizontal = 20.dp, vertical = 16.dp)
    Row(rowMod, verticalAlignment = Alignment.CenterVertically) {
        Text(server.second, color = if (selected) Flame else TextMain, fontSize = 17.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier.weight(1f))
        // A 10 dp box with a 5 dp corner radius is a round dot.
        if (selected) Box(Modifier.size(10.dp).clip(RoundedCornerShape(5.dp)).background(Flame))
    }
}
