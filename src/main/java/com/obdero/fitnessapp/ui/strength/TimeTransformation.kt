package com.obdero.fitnessapp.ui.strength

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import com.obdero.fitnessapp.workout.TimeEntry

/** Shows time input in the form given by [TimeEntry.display]. */
private object TimeTransformation : VisualTransformation
{
    // Only the displayed text changes; the value being edited keeps the raw input.
    override fun filter(text: AnnotatedString): TransformedText
    {
        val shown = TimeEntry.display(text.text)
        val map = object : OffsetMapping
        {
            override fun originalToTransformed(offset: Int): Int
            {
                // A cursor at the very end maps to the end of the shown text;
                // earlier offsets keep their position, clamped to the shown length.
                val full = offset >= text.length
                return if (full) shown.length else offset.coerceAtMost(shown.length)
            }

            // Shown offsets beyond the raw text are clamped to its length, so positions past it
            // map to its end.
            override fun transformedToOriginal(offset: Int): Int = offset.coerceAtMost(text.length)
        }
        return TransformedText(AnnotatedString(shown), map)
    }
}
