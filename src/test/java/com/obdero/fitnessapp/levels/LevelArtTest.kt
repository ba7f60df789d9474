/*
 * Every frame tier's and level band's SVG is loaded through SvgCache. Each must be a single node
 * with a solid fill, and its colour must differ from every other file of the same kind.
 */
package com.obdero.fitnessapp.levels

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The level art the avatar and badges load: a frame for each tier, an emblem for each band, each its own colour. */
@RunWith(RobolectricTestRunner::class)
class LevelArtTest {
    @Test fun eachFrameTierAndLevelBandHasItsOwnArt() {
        fun colour(file: String) =
            (SvgCache.load(ApplicationProvider.getApplicationContext(), file).nodes.single().fill as SvgDoc.Fill.Solid).argb
        val frames = FrameTier.entries.map { colour(AvatarShape.CIRCLE.frameFile(it)) }
        val emblems = LevelBand.entries.map { colour(it.emblemFile) }
        assertEquals(FrameTier.entries.size, frames.toSet().size)
        assertEquals(LevelBand.entries.size, emblems.toSet().size)
        // The mask only has to load as one solid node; its colour is not compared.
        colour(AvatarShape.CIRCLE.maskFile)
    }
}
