/*
 * Draws a centered brand mark on a full-screen white background. When animations run, the mark
 * fades in, rises and settles in size; otherwise it is shown still. Three Animatable values hold
 * opacity, scale and vertical offset. One effect keyed on animate drives them, and the graphics
 * layer reads them when drawing.
 */
package com.bravano.app

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun SplashLogo(
    imageUrl: String = "",
    animate: Boolean = ValueAnimator.areAnimatorsEnabled(),
) {
    // Start values depend on animate, so with animation off the first frame is already in its
    // final state and nothing jumps before the effect runs.
    val alpha = remember { Animatable(if (animate) 0f else 1f) }
    val scale = remember { Animatable(if (animate) 0.92f else 1f) }
    val lift = remember { Animatable(if (animate) 10f else 0f) }

    LaunchedEffect(animate) {
        // Snapping also covers animate turning false part-way through, since remember keeps
        // whatever values were reached.
        if (!animate) {
            alpha.snapTo(1f)
            scale.snapTo(1f)
            lift.snapTo(0f)
        } else {
            // Each animation runs in its own child coroutine, so all three run in parallel, and a
            // change of animate cancels them with the effect.
            launch { alpha.animateTo(1f, tween(300)) }
            launch { lift.animateTo(0f, tween(600, easing = FastOutSlowInEasing)) }
            launch {
                scale.animateTo(
                    1f,
                    keyframes {
                        durationMillis = 720
                        // Scale overshoots to 1.025 at 440 ms, then eases back to 1 at 720 ms.
                        0.92f at 0 using FastOutSlowInEasing
                        1.025f at 440 using FastOutSlowInEasing
                        1f at 720
                    },
                )
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .safeDrawingPadding(),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .width(176.dp)
                .height(68.dp)
                .testTag("splash-brand")
                .graphicsLayer {
                    // Values are read inside the layer block, so each animation frame updates the
                    // layer without recomposing this function.
                    this.alpha = alpha.value
                    scaleX = scale.value
                    scaleY = scale.value
                    // lift is held in dp and converted to pixels here
                    translationY = lift.value.dp.toPx()
                },
            contentAlignment = Alignment.Center,
        ) {
            // A blank or whitespace-only URL falls back to the bundled brand logo.
            if (imageUrl.isNotBlank()) {
                Photo(
                    url = imageUrl,
                    modifier = Modifier.fillMaxSize(),
                    contentDescription = "Logo Kabar Lokal",
                    animate = true,
                )
            } else {
                Image(
                    painter = painterResource(R.drawable.brand_logo),
                    contentDescription = "Logo Kabar Lokal",
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}
