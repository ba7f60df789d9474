package com.obdero.fitnessapp.ui.profile

/**
 * SET and CHANGE pick which password form the sheet shows.
 */
private enum class PasswordSheet { SET, CHANGE }
