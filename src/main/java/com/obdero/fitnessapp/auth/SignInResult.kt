package com.obdero.fitnessapp.auth

import com.google.firebase.auth.FirebaseUser

/** A completed sign-in: the authenticated user and whether the account is brand new. */
data class SignInResult(val user: FirebaseUser, val isNewUser: Boolean)
