package com.obdero.fitnessapp.ui.locker

/** The locker tabs and their display labels. */
enum class LockerTab(val label: String) {
    /**
     * Reordering these entries changes each entry's ordinal and the order entries are listed in.
     */
    FRAMES("Frames"),
    TITLES("Titles"),
    COLOURS("Colours"),
}
