package com.obdero.fitnessapp.friends

import java.security.SecureRandom
import kotlin.random.Random
import kotlin.random.asKotlinRandom

/**
 * Identifiers and checks for the friends feature, kept as plain shapes: the
 * whole system is addressed by these strings.
 */
object FriendIds {

    /**
     * The lowercase form used everywhere below the screen: doc IDs, queries,
     * map keys.
     */
    fun usernameKey(typed: String): String = typed.trim().lowercase()

    /** Problem with a username, in the words shown under the field. */
    fun usernameProblem(typed: String): String? {
        // Checks the key rather than the raw text, so spaces and capitals never fail validation.
        val key = usernameKey(typed)
        return when {
            key.length < USERNAME_MIN -> "At least $USERNAME_MIN characters"
            key.length > USERNAME_MAX -> "At most $USERNAME_MAX characters"
            // The regex repeats the length limits; the checks above run first so length problems
            // get their own message.
            !USERNAME.matches(key) -> "Use only letters, numbers, _ and ."
            else -> null
        }
    }

    /** 8-character invite code. */
    fun newInviteCode(random: Random = SecureRandom().asKotlinRandom()): String =
        buildString { repeat(INVITE_LENGTH) { append(INVITE_ALPHABET[random.nextInt(INVITE_ALPHABET.length)]) } }

    /**
     * One doc per pair, so two path names can never mean the same two people.
     */
    fun pairId(a: String, b: String): String =
        if (a < b) "${a}_$b" else "${b}_$a"

    /**
     * One request per ordered pair, so asking twice overwrites instead of
     * piling up.
     */
    fun requestId(from: String, to: String): String = "${from}_$to"

    enum class SendOutcome { REQUEST, BECOME_FRIENDS, ALREADY_FRIENDS, ALREADY_SENT, SELF, LIMIT }

    /**
     * What adding [other] means, given who we already know.
     */
    fun sendOutcome(
        me: String,
        other: String,
        friends: Set<String>,
        outgoing: Set<String>,
        incoming: Set<String>
    ): SendOutcome = when {
        // Order matters: the friend check comes before the limit, so a player at the cap still
        // hears "already friends". The limit comes before incoming, so at the cap a pending
        // request is not turned into a friendship.
        me == other -> SendOutcome.SELF
        other in friends -> SendOutcome.ALREADY_FRIENDS
        friends.size >= MAX_FRIENDS -> SendOutcome.LIMIT
        other in incoming -> SendOutcome.BECOME_FRIENDS
        other in outgoing -> SendOutcome.ALREADY_SENT
        else -> SendOutcome.REQUEST
    }

    /** One readable alphabet for codes: no 0/O, 1/I. */
    const val INVITE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
    /**
     * 31 symbols over 8 places gives 31^8 = 852,891,037,441 possible codes.
     */
    const val INVITE_LENGTH = 8

    const val USERNAME_MIN = 3
    const val USERNAME_MAX = 20
    private val USERNAME = Regex("[a-z0-9_.]{$USERNAME_MIN,$USERNAME_MAX}")

    /** Most friends a player can have. */
    const val MAX_FRIENDS = 50
}
