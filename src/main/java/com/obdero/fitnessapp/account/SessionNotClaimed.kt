package com.obdero.fitnessapp.account

/** Thrown while this phone's session hasn't been confirmed by the server yet. */
class SessionNotClaimed : Exception("This phone's sign-in hasn't reached the server yet")
