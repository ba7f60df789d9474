package com.obdero.fitnessapp.account

/** This phone's own record of which session it is signed in as. */
interface LocalSessionStore {
    /**
     * Nullable, so callers must handle the case where no session is stored.
     */
    fun read(): LocalSession?
    fun write(session: LocalSession?)
}
