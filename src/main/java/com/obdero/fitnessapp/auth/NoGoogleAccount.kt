package com.obdero.fitnessapp.auth

// Thrown for password-only accounts, which can't sign in; reported to the
// user as WrongCredentials.
class NoGoogleAccount : Exception("Password-only accounts can't sign in to FitNow")
