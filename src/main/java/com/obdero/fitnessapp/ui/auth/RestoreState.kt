/*
 * Three stages of a backup restore, read by RestoreScreen to pick its layout.
 */
package com.obdero.fitnessapp.ui.auth

enum class RestoreState { RESTORING, FAILED, DONE }
