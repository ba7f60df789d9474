/*
 * Provides the shared layout pieces that screens compose: padding and corner constants, a bordered
 * card, title and section rows, icon tiles and list rows, metric and quote cards, an info strip,
 * an empty state and a loading spinner. Colours, spacing and type all come from the theme objects,
 * so these pieces take only content and a few tints. FitCard is the base of MetricTile and
 * QuoteCard, and IconTile is reused by ListRow, MetricTile and EmptyState, so a change to either
 * one also changes those.
 */
package com.obdero.fitnessapp.ui.design

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.ui.theme.FitAccent
import com.obdero.fitnessapp.ui.theme.FitBorder
import com.obdero.fitnessapp.ui.theme.FitShapes
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitSurface
import com.obdero.fitnessapp.ui.theme.FitTextMuted
import com.obdero.fitnessapp.ui.theme.FitTextPrimary
import com.obdero.fitnessapp.ui.theme.FitTextSecondary
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.readableOn

/** Padding around a screen's scrolling content. */
val screenPadding = PaddingValues(
    start = FitSpacing.ScreenSide,
    top = FitSpacing.S,
    end = FitSpacing.ScreenSide,
    bottom = FitSpacing.Xxl,
)

/** Corners of cards and card-like rows. */
val cardShape: Shape = FitShapes.large

/** Corners of icon tiles and small blocks. */
val tileShape: Shape = FitShapes.medium

/** A surface card with a hairline border ([accent] colours it); clickable when [onClick] is set. */
@Composable
fun FitCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    accent: Color? = null,
    contentPadding: PaddingValues = PaddingValues(FitSpacing.L),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Both branches share one colour set; accent changes only the 1 dp border, never the fill.
    val colors = CardDefaults.outlinedCardColors(containerColor = FitSurface, contentColor = FitTextPrimary)
    val border = BorderStroke(1.dp, accent ?: FitBorder)
    // OutlinedCard has separate clickable and plain overloads, so the branch picks one, and the
    // plain card gets no ripple or click semantics. Both wrap content in a padded Column, which is
    // why content is a ColumnScope lambda.
    if (onClick != null) {
        OutlinedCard(onClick, modifier, shape = cardShape, colors = colors, border = border) {
            Column(Modifier.padding(contentPadding), content = content)
        }
    } else {
        OutlinedCard(modifier, shape = cardShape, colors = colors, border = border) {
            Column(Modifier.padding(contentPadding), content = content)
        }
    }
}

/**
 * A screen's title row: [navigationIcon] (or a back button for [onBack]), the title, then the
 * [actions].
 */
@Composable
fun TopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    navigationIcon: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The 56 dp minimum keeps the bar's height even when only the title is present.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        horizontalArrangement = Arrangement.spacedBy(FitSpacing.S),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A given navigationIcon wins over onBack. With neither, the title starts at the left edge
        // and no gap is added before it.
        when {
            navigationIcon != null -> navigationIcon()
            onBack != null -> HeaderIconButton(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack)
        }
        // weight(1f) gives the title only the width left after the navigation slot and the
        // actions, so a long title is cut with an ellipsis and the actions stay visible. heading()
        // marks it as a heading for screen readers.
        Text(
            title,
            modifier = Modifier.weight(1f).semantics { heading() },
            style = FitType.h2,
            color = FitTextPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        actions()
    }
}

/** A section title with an optional subtitle, a muted [trailing] note and a text action. */
@Composable
fun SectionHeader(
    title: String,
    subtitle: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    trailing: String? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = FitSpacing.S),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes the remaining width, which keeps the action link at the right
        // edge.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, modifier = Modifier.semantics { heading() }, style = FitType.h3, color = FitTextPrimary)
                // The trailing note sits on the title's line after a small gap, not below it.
                trailing?.let {
                    Spacer(Modifier.width(FitSpacing.S))
                    Text(it, style = FitType.caption, color = FitTextMuted)
                }
            }
            subtitle?.let { Text(it, style = FitType.caption, color = FitTextSecondary) }
        }
        // The link appears only when both the label and the callback are given; either one alone
        // shows nothing.
        if (actionLabel != null && onAction != null) TextLink(actionLabel, onAction)
    }
}

/** A small spaced-out label above a block. */
@Composable
fun Eyebrow(text: String, color: Color = FitTextSecondary, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier, color = color, style = FitType.eyebrow)
}

/** A tinted square holding an icon; [filled] paints the tile in the tint itself. */
@Composable
fun IconTile(icon: ImageVector, tint: Color, size: Dp = 40.dp, filled: Boolean = false) {
    // An unfilled tile is the tint at 15% opacity with an icon in the full tint. A filled tile
    // uses the full tint, so the icon switches to the colour that readableOn returns for it. The
    // icon is half the tile's size, e.g. 20 dp in the default 40 dp tile.
    Box(
        modifier = Modifier.size(size).clip(tileShape).background(if (filled) tint else tint.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(size / 2), tint = if (filled) readableOn(tint) else tint)
    }
}

/** A tappable row: icon tile, title and subtitle, and an optional [trailing] slot. */
@Composable
fun ListRow(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    subtitle: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
    trailingTint: Color? = null,
    titleColor: Color? = null,
) {
    // Order matters here. clip comes before background and clickable, so the fill and the press
    // ripple stay inside the rounded shape. Padding comes last, so the whole card, padding
    // included, can be tapped.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(FitSurface)
            .border(1.dp, FitBorder, cardShape)
            .clickable(onClick = onClick)
            .padding(FitSpacing.M),
        horizontalArrangement = Arrangement.spacedBy(FitSpacing.M),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(icon, iconTint)
        Column(Modifier.weight(1f)) {
            Text(title, style = FitType.h3, color = titleColor ?: FitTextPrimary)
            subtitle?.let { Text(it, style = FitType.caption, color = FitTextSecondary) }
        }
        // Trailing content that reads LocalContentColor, such as an Icon left at its default tint,
        // gets trailingTint, or the secondary text colour when none is given.
        trailing?.let { CompositionLocalProvider(LocalContentColor provides (trailingTint ?: FitTextSecondary), content = it) }
    }
}

/** A value with its label, optionally with an icon and a supporting line. */
@Composable
fun MetricTile(
    value: String,
    label: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    tint: Color = FitAccent,
    supporting: String? = null,
    onClick: (() -> Unit)? = null,
) {
    // Built on FitCard, so the tile is clickable only when onClick is set; it uses M padding
    // instead of the card's default L.
    FitCard(modifier, onClick = onClick, contentPadding = PaddingValues(FitSpacing.M)) {
        icon?.let {
            IconTile(it, tint, size = 32.dp)
            Spacer(Modifier.padding(top = FitSpacing.S))
        }
        Text(value, style = FitType.h2, color = FitTextPrimary, maxLines = 1)
        Text(label, style = FitType.caption, color = FitTextSecondary)
        supporting?.let { Text(it, style = FitType.caption, color = FitTextMuted) }
    }
}

/** A one-line note with an icon, on a faint wash of [tint]. */
@Composable
fun InfoStrip(text: String, icon: ImageVector, tint: Color = FitTextSecondary) {
    // The wash is the tint at 10% opacity and the text stays primary; only the 18 dp icon carries
    // the full tint.
    Row(
        modifier = Modifier.fillMaxWidth().clip(tileShape).background(tint.copy(alpha = 0.1f)).padding(FitSpacing.M),
        horizontalArrangement = Arrangement.spacedBy(FitSpacing.S),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = tint)
        Text(text, style = FitType.caption, color = FitTextPrimary)
    }
}

/** What a list shows when it has nothing: art or an icon, a title, a body and one action. */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    body: String? = null,
    actionLabel: String? = null,
    action: (() -> Unit)? = null,
    @DrawableRes illustration: Int? = null,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = FitSpacing.Xxl),
        verticalArrangement = Arrangement.spacedBy(FitSpacing.S),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // When an illustration resource is given it replaces the icon tile, and icon goes unused.
        if (illustration != null) {
            Image(painterResource(illustration), contentDescription = null, modifier = Modifier.size(120.dp))
        } else {
            IconTile(icon, FitAccent, size = 56.dp)
        }
        Text(title, style = FitType.h3, color = FitTextPrimary, textAlign = TextAlign.Center)
        body?.let { Text(it, style = FitType.body, color = FitTextSecondary, textAlign = TextAlign.Center) }
        // As in SectionHeader, the button appears only when both the label and the action are
        // given.
        if (actionLabel != null && action != null) PrimaryButton(actionLabel, action)
    }
}

/** A spinner centred in [modifier]. */
@Composable
fun LoadingBox(modifier: Modifier = Modifier) {
    // The caller's modifier sets the area. With the default modifier the box just wraps the
    // spinner.
    Box(modifier, contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = FitAccent)
    }
}

/** A quote in a card, with its source underneath when there is one. */
@Composable
fun QuoteCard(quote: String, attribution: String?) {
    FitCard(Modifier.fillMaxWidth()) {
        // Curly quote marks are added here, and a dash before the attribution, so callers pass
        // bare text.
        Text("“$quote”", style = FitType.body.copy(fontStyle = FontStyle.Italic), color = FitTextPrimary)
        attribution?.let {
            Spacer(Modifier.padding(top = FitSpacing.Xs))
            Text("— $it", style = FitType.caption, color = FitTextSecondary)
        }
    }
}
