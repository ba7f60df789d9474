/*
 * Sex options, each of which picks a different daily water minimum.
 */
package com.obdero.fitnessapp.hydration

enum class Sex { FEMALE, MALE }
