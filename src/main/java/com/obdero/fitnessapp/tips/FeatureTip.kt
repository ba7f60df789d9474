/*
 * Lists the one-time feature tips, each with an id that the tips controller records once the tip
 * is shown, its text and an above flag.
 */
package com.obdero.fitnessapp.tips

enum class FeatureTip(val id: String, val text: String, val above: Boolean = false) {
    /**
     * Only this tip sets above to true; the others keep the false default.
     */
    ROUTE("route", "This is you. Flags ahead are rewards you'll collect.", above = true),
    STREAK_SAVER(
        "streak_saver",
        "Missed a day? A saver keeps your streak alive. You hold up to 3.",
    ),
    LEVELS(
        "levels",
        "Earn XP from goals, sessions and streaks. Tap Route to see where you're headed.",
    ),
}
