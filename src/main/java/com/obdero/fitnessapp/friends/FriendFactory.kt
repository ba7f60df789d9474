package com.obdero.fitnessapp.friends

/** Builds one [Friend] from its profile and the optional stats pair. */
private class FriendFactory(private val friend: String) {
    /**
     * A null pair leaves both stat fields null, never just one.
     */
    operator fun invoke(profile: PublicProfile, weekIntake: Pair<Int, Long>?) = Friend(
        friend,
        profile,
        weekIntake?.first,
        weekIntake?.second,
    )
}
