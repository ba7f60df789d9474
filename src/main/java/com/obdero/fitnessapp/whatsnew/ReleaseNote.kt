package com.obdero.fitnessapp.whatsnew

/**
 * User-facing release notes for a single release version.
 *
 * @property versionCode the corresponding [android.content.pm.PackageInfo]-style
 *   version code this release note describes.
 * @property versionName the human-readable version (e.g. "1.1").
 * @property bullets short, user-facing change highlights for this release.
 */
data class ReleaseNote(
    val versionCode: Int,
    val versionName: String,
    val bullets: List<String>,
)
