/*
 * Maps friend-feature results to the sentences the UI shows: send and redeem turn each outcome
 * into a fixed line, the name-based helpers build notification text, and both limit branches share
 * the LIMIT constant so that wording is kept in one place.
 */
package com.obdero.fitnessapp.friends

/**
 * The strings the friends UI shows, as pure functions so they are testable.
 */
object FriendMessages {

    /** Each outcome becomes a sentence. */
    fun send(outcome: FriendIds.SendOutcome, username: String): String = when (outcome) {
        FriendIds.SendOutcome.REQUEST -> "Request sent to @$username"
        FriendIds.SendOutcome.BECOME_FRIENDS -> "You're now friends with @$username"
        FriendIds.SendOutcome.ALREADY_FRIENDS -> "You're already friends with @$username"
        FriendIds.SendOutcome.ALREADY_SENT -> "You already sent @$username a request"
        FriendIds.SendOutcome.SELF -> "That's your own username"
        FriendIds.SendOutcome.LIMIT -> LIMIT
    }

    /**
     * Because this when is used as a value and has no else branch, every RedeemResult value needs
     * its own line here, or the code won't compile.
     */
    fun redeem(result: FriendsRepository.RedeemResult): String = when (result) {
        FriendsRepository.RedeemResult.FRIENDS -> "You're now friends"
        FriendsRepository.RedeemResult.ALREADY_FRIENDS -> "You're already friends."
        FriendsRepository.RedeemResult.OWN_CODE -> "That's your own code."
        FriendsRepository.RedeemResult.NOT_FOUND -> "This code doesn't work anymore. Ask for a new code."
        FriendsRepository.RedeemResult.LIMIT -> LIMIT
    }

    /** Without a name, falls back to a plain sentence. */
    fun nowFriends(name: String?): String =
        if (name.isNullOrBlank()) "You're now friends" else "You and $name are now friends"

    // Built from the person's name.
    fun wantsToBeFriends(name: String): String = "$name wants to be your friend on TheODU"
    fun acceptedRequest(name: String): String = "$name accepted your request"
    fun addedYou(name: String): String = "$name added you as a friend"

    const val PRIVACY =
        "Friends can see your name, photo, level, streak and daily steps. Nothing else."

    /**
     * The count of 50 is written into the text. It is not read from FriendIds.MAX_FRIENDS,
     * although that limit is also 50.
     */
    const val LIMIT = "You've reached 50 friends"
    const val SELF = "That's you."
    const val NOT_FOUND = "No one has that username. Check the spelling."
    const val OFFLINE = "Couldn't reach the server. Check your connection and try again."

    /**
     * The code is inserted exactly as given, with no checks or formatting.
     */
    fun inviteText(code: String): String = "Add me on TheODU: code $code"
}
