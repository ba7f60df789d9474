package com.obdero.fitnessapp.account

/** Raised when this account has been signed in on another phone. */
class SignedOutElsewhere : Exception("This account was signed in on another phone")
