/*
 * Draws the selected tuning as an instrument's head and neck with one line per string, lowest
 * string on the left as NoteBanner orders them, and each string's note label under it. The
 * target string is drawn thicker in the tuning colour; the others stay dim. The instrument only
 * chooses the outline: a guitar's short, wide head or a bass's long, narrow one.
 */
package com.norrodor.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrodor.app.dsp.NoteMapper
import com.norrodor.app.tuning.Instrument

@Composable
fun InstrumentDiagram(
    tuning: List<Int>,
    instrument: Instrument,
    highlightIndex: Int?,
    tuneColor: Color,
) {
    val dim = MaterialTheme.colorScheme.onSurface
    val measurer = rememberTextMeasurer()
    Canvas(Modifier.fillMaxWidth().height(180.dp)) {
        val labelSpace = 28.dp.toPx()
        val spacing = minOf(size.width * 0.6f / tuning.size.coerceAtLeast(1), 36.dp.toPx())
        val neckWidth = spacing * tuning.size
        // (head width, head height) as multiples of the neck width and of the drawing height.
        val (headScale, headShare) = when (instrument) {
            Instrument.GUITAR -> 1.5f to 0.3f
            Instrument.BASS -> 1.2f to 0.45f
        }
        val headWidth = neckWidth * headScale
        val headHeight = (size.height - labelSpace) * headShare
        val outline = Stroke(2.dp.toPx())
        drawRoundRect(
            color = dim.copy(alpha = 0.5f),
            topLeft = Offset(center.x - headWidth / 2f, 0f),
            size = Size(headWidth, headHeight),
            cornerRadius = CornerRadius(12.dp.toPx()),
            style = outline,
        )
        drawRect(
            color = dim.copy(alpha = 0.5f),
            topLeft = Offset(center.x - neckWidth / 2f, headHeight),
            size = Size(neckWidth, size.height - labelSpace - headHeight),
            style = outline,
        )
        tuning.forEachIndexed { index, midi ->
            val highlighted = index == highlightIndex
            val x = center.x - neckWidth / 2f + spacing * (index + 0.5f)
            drawLine(
                color = if (highlighted) tuneColor else dim.copy(alpha = 0.4f),
                start = Offset(x, headHeight * 0.4f),
                end = Offset(x, size.height - labelSpace),
                strokeWidth = if (highlighted) 4.dp.toPx() else 1.5.dp.toPx(),
                cap = StrokeCap.Round,
            )
            val label = measurer.measure(
                text = NoteMapper.label(midi),
                style = TextStyle(
                    color = if (highlighted) tuneColor else dim.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                    fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Normal,
                ),
            )
            drawText(label, topLeft = Offset(x - label.size.width / 2f, size.height - labelSpace + 4.dp.toPx()))
        }
    }
}
