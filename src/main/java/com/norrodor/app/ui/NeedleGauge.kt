/*
 * Draws a Compose tuner gauge from a cents deviation and a note label. NeedleGauge clamps the
 * cents to ±50 and animates three values from them: a status color from tuneColor, a ring color
 * from ringColor, and a needle position driven by a spring with no bounce. A Canvas draws the
 * ring, the ticks and the needle, placing each one through pointOn, which maps cents onto a ±60°
 * arc above the center. Text overlays add the ♭ and ♯ glyphs and the note, and a null cents value
 * is the idle state throughout.
 */
package com.norrodor.app.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Cents beyond ±50 are pinned here, so the needle never goes past the edge of the sweep.
 */
private const val MAX_CENTS = 50f
private const val SWEEP_DEGREES = 60f // needle sweeps ±60° around straight up

val InTuneGreen = Color(0xFF3DDC97)
val FlatRed = Color(0xFFE53935)
val SharpOrange = Color(0xFFFF9800)

/**
 * Needle + note color. Green is reserved for truly in tune (≤ IN_TUNE_CENTS);
 * everything else is red (flat) or orange (sharp).
 */
fun tuneColor(cents: Double?, idle: Color): Color = when {
    cents == null -> idle
    // The in-tune test runs before the sign test, so -4¢ shows green rather than red.
    abs(cents) <= IN_TUNE_CENTS -> InTuneGreen
    cents < 0 -> FlatRed
    else -> SharpOrange
}

/**
 * A circular tuner gauge: a colored ring, tick marks, ♭ / ♯ glyphs either side, a needle,
 * and the detected note in the lower half of the face.
 *
 * [cents] is deviation in cents (negative = flat). Null renders a neutral, idle state.
 */
@Composable
fun NeedleGauge(cents: Double?, noteLabel: String?, modifier: Modifier = Modifier) {
    val dim = MaterialTheme.colorScheme.onSurface
    val idle = dim.copy(alpha = 0.25f)
    val statusColor by animateColorAsState(tuneColor(cents, idle), tween(180), label = "status")
    // Ring = gradient: full green inside ±1¢, fading to orange/red by ±3.5¢.
    val ringColor by animateColorAsState(ringColor(cents, idle), tween(180), label = "ring")
    // A null value animates the needle back to center (0), and a value of 80¢ is shown as 50¢.
    val shown = (cents ?: 0.0).toFloat().coerceIn(-MAX_CENTS, MAX_CENTS)
    val needleCents by animateFloatAsState(
        targetValue = shown,
        // Critically damped (ratio 1.0) = zero bounce.
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 250f),
        label = "needle",
    )
    Box(modifier.aspectRatio(1f), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val c = center
            val stroke = 20.dp.toPx()
            // Subtracting half the stroke width keeps the outer edge of the ring inside the box,
            // because a stroke is centered on its radius.
            val radius = size.minDimension / 2f - stroke / 2f
            val inner = radius - stroke / 2f - 10.dp.toPx() // tick/needle reach
            drawCircle(ringColor, radius, c, style = Stroke(stroke))
            // This draws 21 ticks, one every 5¢. Multiples of 10 are major and brighter, and the
            // 0¢ tick is the longest and thickest.
            for (i in -50..50 step 5) {
                val major = i % 10 == 0
                val len = when {
                    i == 0 -> inner * 0.17f
                    major -> inner * 0.11f
                    else -> inner * 0.06f
                }
                drawLine(
                    color = dim.copy(alpha = if (major) 0.8f else 0.4f),
                    start = c.pointOn(i.toFloat(), inner),
                    end = c.pointOn(i.toFloat(), inner - len),
                    strokeWidth = if (i == 0) 4.dp.toPx() else 2.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
            // When idle, the needle uses a fixed dim color instead of the animated status color.
            val needleColor = if (cents == null) dim.copy(alpha = 0.3f) else statusColor
            drawLine(
                needleColor, c, c.pointOn(needleCents, inner - inner * 0.2f),
                strokeWidth = 6.dp.toPx(), cap = StrokeCap.Round,
            )
            drawCircle(needleColor, 10.dp.toPx(), c)
        }
        // Bias values run from -1 to 1 across the box, so these values place the glyphs up and to
        // the left and right of center.
        Text("♭", Modifier.align(BiasAlignment(-0.58f, -0.34f)), color = dim.copy(alpha = 0.6f), fontSize = 26.sp)
        Text("♯", Modifier.align(BiasAlignment(0.58f, -0.34f)), color = dim.copy(alpha = 0.6f), fontSize = 26.sp)
        Text(
            text = noteLabel ?: "–",
            modifier = Modifier.align(BiasAlignment(0f, 0.5f)),
            color = when {
                cents == null -> dim.copy(alpha = 0.3f)
                else -> statusColor
            },
            fontSize = 60.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Ring turns green when the needle is ALMOST centered: full green inside
 *  ±RING_FULL_GREEN_CENTS, ramping back to orange/red out at RING_FADE_START_CENTS. */
const val RING_FULL_GREEN_CENTS = 1.0   // full bright green inside this
/**
 * Between 3.5¢ and 5¢ the ring is already fully orange or red while the needle and note still show
 * green.
 */
const val RING_FADE_START_CENTS = 3.5   // approaching the 5¢ in-tune window
const val IN_TUNE_CENTS = 5.0           // overall in-tune threshold

fun ringColor(cents: Double?, idle: Color): Color {
    if (cents == null) return idle
    val off = abs(cents)
    val offColor = if (cents < 0) FlatRed else SharpOrange
    // t = (3.5 - off) / 2.5, clamped to the range 0..1. For example, off = 1 gives 1 (full green),
    // off = 2.25 gives 0.5, and off ≥ 3.5 gives 0 (pure red or orange).
    val t = ((RING_FADE_START_CENTS - off) / (RING_FADE_START_CENTS - RING_FULL_GREEN_CENTS))
        .coerceIn(0.0, 1.0).toFloat()
    return lerp(offColor, InTuneGreen, t)
}

/** Point on the face at [cents]: 0 is straight up, ±50 is SWEEP_DEGREES to the right/left. */
private fun Offset.pointOn(cents: Float, r: Float): Offset {
    // This scales cents to radians; for example, 50¢ gives 60°, which is π/3.
    val a = (cents / MAX_CENTS) * SWEEP_DEGREES * PI.toFloat() / 180f
    // The y term is subtracted because screen y grows downward, so an angle of 0 points straight
    // up.
    return Offset(x + sin(a) * r, y - cos(a) * r)
}
