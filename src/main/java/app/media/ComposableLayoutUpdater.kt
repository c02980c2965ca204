package app.media

import android.annotation.SuppressLint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import app.layout.LeafMeasurePolicy

// Emits a layout node without children for the given modifier.
@SuppressLint("ComposableNaming")
@Composable
@NonRestartableComposable
fun updateLayoutNode(modifier: Modifier) {
    // No content is passed, so this node never has children and only the modifier shapes it.
    Layout(measurePolicy = LeafMeasurePolicy, modifier = modifier)
}
