package com.obdero.fitnessapp.quotes

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.random.Random

/**
 * Holds the loaded quote pool and the persisted deck state.
 *
 * Persisted state is four simple values: the shuffled [ORDER], the [POSITION] of the next
 * quote, the [FINGERPRINT] of the pool that was shuffled, and the [LAST_SHOWN] key.
 */
class QuoteRepository(
    private val store: DataStore<Preferences>,
    private val useAnimeQuotes: Boolean,
    private val readAsset: (String) -> String?,
    private val random: Random = Random.Default,
) {
    private val mutex = Mutex()

    private val _current = MutableStateFlow<Quote?>(null)
    val current: StateFlow<Quote?> = _current.asStateFlow()

    /**
     * The pool the active toggle selects. With the anime toggle on, the bundled anime file is
     * loaded; if it is absent or yields no quotes the original pool is substituted silently.
     */
    val quotes: List<Quote> by lazy {
        val anime = if (useAnimeQuotes) {
            readAsset(ANIME_FILE)?.let { QuoteParser.parse(it) } ?: emptyList()
        } else {
            emptyList()
        }
        anime.ifEmpty {
            readAsset(ORIGINAL_FILE)?.let { QuoteParser.parse(it) } ?: emptyList()
        }
    }

    /**
     * The pool narrowed to quotes carrying any of [tags]. If no quote matches, the full pool
     * is returned.
     */
    fun withTags(tags: Collection<String>): List<Quote> {
        val matching = quotes.filter { quote -> quote.tags.any { it in tags } }
        return matching.ifEmpty { quotes }
    }

    /** Deterministically pick a quote for [tags], using [seed] as an index into the key-sorted matches. */
    fun pick(tags: Collection<String>, seed: Long): Quote? {
        // Sorting by key makes a seed choose the same quote whatever order the file lists them in.
        val matches = withTags(tags).sortedBy { it.key }
        if (matches.isEmpty()) return null
        // floorMod keeps the index non-negative for negative seeds: seed -1 with 3 matches gives
        // index 2.
        return matches[Math.floorMod(seed, matches.size.toLong()).toInt()]
    }

    /** Advance the deck by one, persist the new state and surface the next quote. */
    suspend fun advance(): Quote? = mutex.withLock {
        // Duplicate keys collapse here, with the last quote for a key kept.
        val pool = quotes.associateBy { it.key }
        if (pool.isEmpty()) return null

        val prefs = store.data.first()
        // With no stored fingerprint the state is null, so a fresh or reset store hands QuoteDeck
        // no deck and ORDER and POSITION are ignored.
        val state = prefs[FINGERPRINT]?.let { fingerprint ->
            DeckState(
                order = (prefs[ORDER] ?: "").split(SEPARATOR).filter { it.isNotEmpty() },
                position = prefs[POSITION] ?: 0,
                fingerprint = fingerprint,
                lastShown = prefs[LAST_SHOWN],
            )
        }
        val (key, next) = QuoteDeck.next(state, quotes.map { it.key }, random)
        store.edit {
            it[ORDER] = next.order.joinToString(SEPARATOR)
            it[POSITION] = next.position
            it[FINGERPRINT] = next.fingerprint
            it[LAST_SHOWN] = key
        }

        // getValue throws if the key is not in the pool.
        val quote = pool.getValue(key)
        _current.value = quote
        return quote
    }

    /** Drop all persisted deck state. */
    suspend fun reset() {
        store.edit { it.clear() }
    }

    companion object {
        const val ANIME_FILE = "quotes_anime.json"
        const val ORIGINAL_FILE = "quotes_original.json"

        private const val SEPARATOR = ","
        internal val ORDER = stringPreferencesKey("order")
        internal val POSITION = intPreferencesKey("position")
        internal val FINGERPRINT = stringPreferencesKey("fingerprint")
        internal val LAST_SHOWN = stringPreferencesKey("last_shown")
    }
}
