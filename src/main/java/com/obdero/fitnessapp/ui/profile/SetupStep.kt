/*
 * Lists the five profile setup steps in declared order, from NAME to WATER. Each step pairs a
 * question title with a short why line saying what the value is used for.
 */
package com.obdero.fitnessapp.ui.profile

enum class SetupStep(val title: String, val why: String) {
    NAME("What should we call you?", "Your name shows on your profile and your share cards."),
    HEIGHT("How tall are you?", "Used for your stride and distance."),
    WEIGHT("What do you weigh?", "Used for your calorie estimates and your water goal."),
    BIRTHDAY("When were you born?", "Optional. It helps keep your estimates personal."),
    WATER("Your daily water goal", "What a glass-by-glass day adds up to."),
}
