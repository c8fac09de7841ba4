package com.norrodor.app.ui

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norrodor.app.dsp.NoteMapper

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

/** A sliding banner of note labels: chromatic MIDI notes when [strings] is null,
 *  otherwise the given strings by index. It spring-slides toward the target and
 *  keeps the last target while none is set. Labels shrink and fade with distance
 *  from the centre, low to high from left to right, and a marker sits above the
 *  centre. */
@Composable
fun NoteBanner(
    strings: List<Int>?,
    targetMidi: Int?,
    targetIndex: Int?,
    accent: Color,
    modifier: Modifier = Modifier,
) {
    // Chromatic mode is chosen by a null string list, and the rest of the banner branches on this
    // flag.
    val chromatic = strings == null
    // The banner position is a MIDI number in chromatic mode and a list index otherwise; null
    // means there is no current target.
    val position = if (chromatic) targetMidi?.toDouble() else targetIndex?.toDouble()
    // Keyed on strings, so a new list resets the held position instead of keeping an index from
    // the previous list.
    val lastPosition = remember(strings) {
        mutableDoubleStateOf(position ?: if (chromatic) NoteMapper.A4_MIDI.toDouble() else 0.0)
    }
    // Copies each non-null target into the held value, so the banner stays where it was when the
    // target goes null rather than jumping back.
    LaunchedEffect(position) { if (position != null) lastPosition.doubleValue = position }
    val animatedPosition by animateFloatAsState(
        targetValue = (position ?: lastPosition.doubleValue).toFloat(),
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow),
        label = "bannerPosition",
    )
    val active = position != null
    val color = MaterialTheme.colorScheme.onSurface
    val measurer = rememberTextMeasurer()
    Canvas(modifier = modifier.fillMaxWidth().height(64.dp)) {
        // Each note step is a fifth of the width, so the centre label has about two and a half
        // neighbours visible on each side.
        val spacing = size.width / 5f
        val centerX = size.width / 2f
        val baseline = size.height * 0.6f
        val pos = animatedPosition
        // In chromatic mode only nearby notes are drawn; for example, pos 69.3 gives 65..74, which
        // covers the visible width. In string mode every index is tried and the check below skips
        // those far off screen.
        val range = if (chromatic) (floor(pos) - 4).toInt()..(ceil(pos) + 4).toInt() else strings!!.indices
        for (i in range) {
            val dist = abs(i - pos)
            val x = centerX + (i - pos) * spacing
            // Skips labels more than one spacing beyond either edge.
            if (x < -spacing || x > size.width + spacing) continue
            val midi = if (chromatic) i else strings!![i]
            val text = NoteMapper.label(midi)
            // Exact equality works because position always holds a whole number, so the target is
            // highlighted even while the banner is still sliding.
            val isTarget = active && i.toDouble() == position
            // For example, a distance of 1 gives emphasis 0.5 and a 27sp font, and any distance of
            // 2 or more gives 20sp.
            val emphasis = (dist / 2f).coerceAtMost(1f)  // 0 centred -> 1 far
            val fontSize = (34f - 14f * emphasis).sp
            // A distance of 1 gives alpha 0.74, and the 0.15 floor is reached at about 3.3 steps;
            // the whole row is halved when there is no target.
            val alpha = (1f - 0.26f * dist).coerceIn(0.15f, 1f) * (if (active) 1f else 0.5f)
            val weight = if (isTarget || dist < 0.5f) FontWeight.Bold else FontWeight.Normal
            // The target always uses the full-opacity accent colour, so it ignores the distance
            // fade.
            val textColor = if (isTarget) accent else color.copy(alpha = alpha)
            val result = measurer.measure(
                text = text,
                style = TextStyle(color = textColor, fontSize = fontSize, fontWeight = weight),
            )
            // Centres the measured text on x, both horizontally and vertically on the 60% height
            // line.
            drawText(
                result,
                topLeft = Offset(
                    x - result.size.width / 2f,
                    baseline - result.size.height / 2f,
                ),
            )
        }
        // Marker arrow above the centre note.
        drawMarker(centerX, if (active) accent else color.copy(alpha = 0.3f))
    }
}

private fun DrawScope.drawMarker(
    x: Float,
    color: Color,
) {
    // The triangle is 18dp wide along the top edge and 10.8dp tall, with its point facing down
    // toward the centre label.
    val size = 9.dp.toPx()
    val path = Path().apply {
        moveTo(x - size, 0f)
        lineTo(x + size, 0f)
        lineTo(x, size * 1.2f)
        close()
    }
    drawPath(path, color)
}
