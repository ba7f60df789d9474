package com.obdero.fitnessapp.ui.locker

/**
 * Display state of a frame in the locker.
 */
enum class FrameState { EQUIPPED, OWNED, LOCKED }
