/*
 * Names the two kinds of password sheet: SET and CHANGE.
 */
package com.obdero.fitnessapp.ui.profile

internal enum class PasswordSheet { SET, CHANGE }
