package com.obdero.fitnessapp.ui.share

import android.graphics.Bitmap

/**
 * A tiny memoiser so already-computed blurs are reused instead of re-blurring.
 *
 * Access-ordered (LRU) and bounded to 4 entries, since each entry holds a full bitmap.
 */
internal class BlurCache : LinkedHashMap<SharePreviewViewModel.BlurKey, Bitmap>(8, 0.75f, true) {
    /**
     * Runs after each insert; returning true evicts the least recently accessed entry, keeping at
     * most four.
     */
    override fun removeEldestEntry(eldest: Map.Entry<SharePreviewViewModel.BlurKey, Bitmap?>?): Boolean =
        size > 4
}
