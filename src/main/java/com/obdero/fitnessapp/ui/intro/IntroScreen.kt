/*
 * A first-run onboarding carousel built with Compose, ending in the caller's onDone callback.
 * IntroScreen keeps one pager state, sized from the private pages list, and a coroutine scope.
 * Every page change from code, whether from Back or Next, goes through goTo, which jumps or
 * animates depending on the reduce-motion flag. The pager draws each IntroPage with PageContent,
 * which calls the page's art lambda (here Illustration). The dots, the button label and the Back
 * handler all read pagerState.currentPage, so they follow swipes as well as button presses.
 */
package com.obdero.fitnessapp.ui.intro

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.R
import com.obdero.fitnessapp.levels.rememberAnimationsOff
import com.obdero.fitnessapp.ui.design.PrimaryButton
import com.obdero.fitnessapp.ui.theme.FitAccent
import com.obdero.fitnessapp.ui.theme.FitBackground
import com.obdero.fitnessapp.ui.theme.FitBorder
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitTextPrimary
import com.obdero.fitnessapp.ui.theme.FitTextSecondary
import com.obdero.fitnessapp.ui.theme.FitType
import kotlinx.coroutines.launch

/**
 * First-run welcome carousel: swipeable pages, a Skip shortcut and a Next/Get started button,
 * explaining always-on step tracking, the streak system and levelling.
 */
@Composable
fun IntroScreen(
    onDone: () -> Unit,
) {
    // The page count is read from pages through a lambda, so adding or removing an entry in pages
    // changes the page count, the dots and the last-page check with no other edits.
    val pagerState = rememberPagerState(pageCount = { pages.size })
    val scope = rememberCoroutineScope()
    val reduceMotion = rememberAnimationsOff()
    // The pager's scroll calls are suspend functions, so they are launched in the composition's
    // scope. When animations are off, the pager jumps straight to the page instead of sliding
    // there.
    fun goTo(page: Int) {
        scope.launch {
            if (reduceMotion) pagerState.scrollToPage(page) else pagerState.animateScrollToPage(page)
        }
    }

    // Back steps the carousel backward one page before letting the system back action exit the screen.
    BackHandler(enabled = pagerState.currentPage > 0) {
        // This never targets a negative index, because the handler is only enabled when
        // currentPage > 0. On page 0 the handler is disabled, so the system back action runs
        // instead.
        goTo(pagerState.currentPage - 1)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(FitBackground)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = FitSpacing.M, vertical = FitSpacing.S),
        ) {
            // The weighted spacer takes up the free width, which pushes Skip to the end of the
            // row.
            Spacer(Modifier.weight(1f))
            // Skip ends the intro from any page by calling onDone directly, without moving the
            // pager.
            TextButton(onClick = onDone) {
                Text("Skip", color = FitTextSecondary)
            }
        }

        // weight(1f) gives the pager all the height left between the Skip row and the bottom
        // controls.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f),
        ) { index ->
            PageContent(page = pages[index])
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = FitSpacing.Xxl)
                .padding(top = FitSpacing.S, bottom = FitSpacing.Xxl),
            verticalArrangement = Arrangement.spacedBy(FitSpacing.L),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PageDots(active = pagerState.currentPage, count = pages.size)
            // With three pages, lastIndex is 2. On page 2 the button reads "Get started" and calls
            // onDone. On pages 0 and 1 it reads "Next" and advances to currentPage + 1.
            val isLast = pagerState.currentPage == pages.lastIndex
            PrimaryButton(
                text = if (isLast) "Get started" else "Next",
                onClick = {
                    if (isLast) onDone() else goTo(pagerState.currentPage + 1)
                },
            )
        }
    }
}

/** Illustration box is capped in width (not fixed) at 280dp. */
@Composable
private fun PageContent(page: IntroPage) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            // Scrolls when the page content is taller than the available space.
            .verticalScroll(rememberScrollState())
            .padding(horizontal = FitSpacing.Xxl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(FitSpacing.L))
        // The box takes 72% of the column's width, and aspectRatio(1f) makes its height equal that
        // width, so the art always sits in a square.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.72f)
                .widthIn(max = 280.dp)
                .aspectRatio(1f)
                // Decorative art — hidden from accessibility services.
                .clearAndSetSemantics { },
            contentAlignment = Alignment.Center,
        ) {
            // The page's art lambda is composed inside the square box, so Illustration's
            // fillMaxSize fills exactly that square.
            page.art()
        }
        Spacer(Modifier.height(FitSpacing.Xxl))
        // Heading and body are read together as one merged node.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = true) { },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Marking the title as a heading lets screen-reader users jump between pages'
            // headlines, even though the parent merges the title with the body.
            Text(
                text = page.title,
                style = FitType.h1,
                color = FitTextPrimary,
                modifier = Modifier.semantics { heading() },
            )
            Spacer(Modifier.height(FitSpacing.M))
            Text(
                text = page.body,
                style = FitType.body,
                color = FitTextSecondary,
            )
        }
        Spacer(Modifier.height(FitSpacing.L))
    }
}

/** Draws the drawable `res` filling the box it is placed in. */
@Composable
private fun Illustration(res: Int) {
    // A null description is matched by the clearAndSetSemantics on the surrounding box, so screen
    // readers do not announce the image.
    Image(
        painter = painterResource(res),
        contentDescription = null, // decorative
        modifier = Modifier.fillMaxSize(),
    )
}

/**
 * Shows a page indicator: the active page is a wide accent pill and the other pages are small
 * dots. The indicator is announced to screen readers as a single text label.
 */
@Composable
private fun PageDots(active: Int, count: Int) {
    Row(
        modifier = Modifier.semantics {
            // active is zero-based, so it is shifted by one for speech. For example, index 1 of 3
            // pages is read as "Page 2 of 3".
            contentDescription = "Page ${active + 1} of $count"
            // A polite live region makes the new position be announced after a swipe or button
            // press, without interrupting speech already in progress.
            liveRegion = LiveRegionMode.Polite
        },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        repeat(count) { index ->
            val isActive = index == active
            Box(
                modifier = Modifier
                    .size(width = if (isActive) 22.dp else 8.dp, height = 8.dp)
                    .clip(CircleShape)
                    .background(if (isActive) FitAccent else FitBorder),
            )
        }
    }
}

/**
 * The order of this list is the order of the carousel, and the last entry is the page whose button
 * reads "Get started".
 */
private val pages: List<IntroPage> = listOf(
    IntroPage(
        title = "Every step counts",
        body = "Your steps are counted all day, even with the app closed. Start a run and it keeps tracking with the screen off.",
        art = { Illustration(R.drawable.intro_run_good) },
    ),
    IntroPage(
        title = "Keep your streak",
        body = "Reach your step goal each day to grow your streak. You hold up to 3 streak savers for days that go wrong.",
        art = { Illustration(R.drawable.intro_streak_totem) },
    ),
    IntroPage(
        title = "Level up as you move",
        body = "Earn XP, collect frames for your avatar, and follow your route.",
        art = { Illustration(R.drawable.intro_rewards) },
    ),
)

/** One onboarding page: a headline, a short body, and its illustration. */
private class IntroPage(
    val title: String,
    val body: String,
    val art: @Composable () -> Unit,
)
