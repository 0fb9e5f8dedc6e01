/*
 * Adds a Delete entry with a trash icon to a dropdown menu, closing that menu through the caller's
 * shared expanded state before running the delete callback.
 */
package com.galvavia.androidcctv.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.DeleteMenuItem(
    onDelete: () -> Unit, expanded: MutableState<Boolean>,
) {
    // The menu is closed before onDelete runs, so it is already dismissed even if the callback
    // throws.
    DropdownMenuItem(text = { Text("Delete") }, onClick = {
        expanded.value = false
        onDelete()
    }, leadingIcon = {
        Icon(Icons.Default.Delete, null)
    })
}
