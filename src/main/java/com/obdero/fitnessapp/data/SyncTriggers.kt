/*
 * Builds and installs SQLite triggers that turn local writes to synced tables into rows in
 * pending_changes, keyed by collection and document id and stamped with an increasing seq from the
 * counter in sync_state. Every trigger is skipped while sync_state holds the applying flag at 1,
 * so writes made while that flag is set are not queued. install must run before any trigger
 * exists. queueEverything is a separate bulk path that marks every existing record pending at once
 * without the triggers.
 */
package com.obdero.fitnessapp.data

import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The database-level half of sync. SQLite triggers record each tracked
 * record change in pending_changes directly when the row itself changes,
 * no matter which code path performed the write.
 *
 * Child rows (route points, exercise sets) touch their parent row, so the
 * parent's own update trigger records the change.
 */
object SyncTriggers {
    /**
     * Key of the sync_state row whose value 1 silences every trigger built here; install deletes
     * this row.
     */
    const val APPLYING = "applying"
    /**
     * Key of the sync_state row holding the last seq handed out by the triggers.
     */
    private const val SEQ = "seq"

    /** entity table -> sync collection name */
    val SYNCED_TABLES = mapOf(
        "water_intake" to "waterEntries",
        "daily_goals" to "goals",
        "cardio_sessions" to "sessions",
        "workout_sessions" to "workouts",
        "session_templates" to "templates",
        "custom_exercises" to "customExercises",
    )

    /**
     * Tables whose document id comes from a column other than syncId; custom_exercises uses its
     * id.
     */
    private val ID_COLUMN = mapOf("custom_exercises" to "id")

    private fun idColumn(table: String) = ID_COLUMN[table] ?: "syncId"

    // Bumps updatedAt when an update left it unchanged.
    private fun bump(table: String) =
        "CREATE TRIGGER sync_${table}_bump AFTER UPDATE ON `$table` " +
            "WHEN NOT EXISTS (SELECT 1 FROM sync_state WHERE `key` = '$APPLYING' AND value = 1) " +
            "AND NEW.updatedAt = OLD.updatedAt BEGIN " +
            "UPDATE `$table` SET updatedAt = MAX($NOW, OLD.updatedAt + 1) WHERE rowid = NEW.rowid; END"

    /**
     * Advances a parent row's updatedAt so that parent's own update trigger queues it; MAX keeps
     * the value rising when the clock is behind, e.g. updatedAt 5000 with now at 4000 gives 5001.
     * The row is matched by id, not syncId.
     */
    private fun touch(table: String, idExpr: String) =
        "UPDATE `$table` SET updatedAt = MAX($NOW, updatedAt + 1) WHERE id = $idExpr;"

    /** Advances the seq counter and replaces the document's pending change with one at the new seq. */
    private fun pending(collection: String, docId: String, deleted: Int) =
        "UPDATE sync_state SET value = value + 1 WHERE `key` = '$SEQ'; " +
            "DELETE FROM pending_changes WHERE collection = '$collection' AND docId = $docId; " +
            "INSERT INTO pending_changes (collection, docId, deleted, seq) " +
            "VALUES ('$collection', $docId, $deleted, " +
            "(SELECT value FROM sync_state WHERE `key` = '$SEQ'));"

    /**
     * Current time in Unix milliseconds: days elapsed since the Julian day of the Unix epoch,
     * times 86,400,000.
     */
    private val NOW = "CAST((julianday('now') - 2440587.5) * 86400000 AS INTEGER)"
    private const val NEXT_SEQ = "UPDATE sync_state SET value = value + 1 WHERE `key` = '$SEQ';"
    private const val CURRENT_SEQ = "(SELECT value FROM sync_state WHERE `key` = '$SEQ')"

    private val NOT_APPLYING =
        "NOT EXISTS (SELECT 1 FROM sync_state WHERE `key` = '$APPLYING' AND value = 1)"

    /**
     * names() reads trigger names back from this list, so each statement must begin with CREATE
     * TRIGGER followed by its name.
     */
    private fun statements(): List<String> = buildList {
        for ((table, collection) in SYNCED_TABLES) {
            // Goal inserts are queued only for custom goals; updates and deletes of any goal are
            // still queued.
            val guard = if (table == "daily_goals") {
                "$NOT_APPLYING AND NEW.isCustom = 1"
            } else {
                NOT_APPLYING
            }
            // Document id column, e.g. NEW.syncId for water_intake but NEW.id for
            // custom_exercises.
            val idExpr = idColumn(table)
            add(
                "CREATE TRIGGER sync_${table}_insert AFTER INSERT ON `$table` " +
                    "WHEN $guard BEGIN ${pending(collection, "NEW.$idExpr", 0)} END",
            )
            add(
                "CREATE TRIGGER sync_${table}_update AFTER UPDATE ON `$table` " +
                    "WHEN $NOT_APPLYING BEGIN ${pending(collection, "NEW.$idExpr", 0)} END",
            )
            // Makes every local update change updatedAt, even when the writer left it as it was.
            add(bump(table))
            // Deletes are queued with deleted = 1, reading the id from OLD because no NEW row
            // exists.
            add(
                "CREATE TRIGGER sync_${table}_delete AFTER DELETE ON `$table` " +
                    "WHEN $NOT_APPLYING BEGIN ${pending(collection, "OLD.$idExpr", 1)} END",
            )
        }
        // Child tables: touch only the parent row; the parent's own update
        // trigger then records the pending change.
        for (event in listOf("INSERT", "UPDATE", "DELETE")) {
            // Deleted child rows only have OLD values, so the parent id is read from OLD.
            val row = if (event == "DELETE") "OLD" else "NEW"
            add(
                "CREATE TRIGGER sync_route_points_${event.lowercase()} " +
                    "AFTER $event ON route_points WHEN $NOT_APPLYING " +
                    "BEGIN ${touch("cardio_sessions", "$row.cardioSessionId")} END",
            )
            add(
                "CREATE TRIGGER sync_exercise_sets_${event.lowercase()} " +
                    "AFTER $event ON exercise_sets WHEN $NOT_APPLYING " +
                    "BEGIN ${touch("workout_sessions", "$row.sessionId")} END",
            )
        }
        // user_profile: a single document 'main'.
        add(
            "CREATE TRIGGER sync_user_profile_insert AFTER INSERT ON user_profile " +
                "WHEN $NOT_APPLYING BEGIN ${touch("user_profile", "NEW.id")} " +
                "${pending("profile", "'main'", 0)} END",
        )
        add(
            "CREATE TRIGGER sync_user_profile_update AFTER UPDATE ON user_profile " +
                "WHEN $NOT_APPLYING BEGIN ${pending("profile", "'main'", 0)} END",
        )
        // user_profile also gets the updatedAt bump, like the tables above.
        add(bump("user_profile"))
        // achievements: only once unlocked.
        add(
            "CREATE TRIGGER sync_achievements_unlock " +
                "AFTER UPDATE OF dateUnlocked, seenAt ON achievements WHEN $NOT_APPLYING " +
                "AND NEW.dateUnlocked IS NOT NULL BEGIN " +
                "${pending("achievements", "CAST(NEW.id AS TEXT)", 0)} END",
        )
        // daily_steps: updates count only where the step count actually changes.
        val day = "date(NEW.date * 86400, 'unixepoch')"
        // date is treated as days since the Unix epoch, so the document id is that day as
        // YYYY-MM-DD; e.g. 1 gives 1970-01-02.
        add(
            "CREATE TRIGGER sync_daily_steps_insert AFTER INSERT ON daily_steps " +
                "WHEN $NOT_APPLYING BEGIN ${pending("days", day, 0)} END",
        )
        // Writes that leave steps unchanged, or touch only other columns, queue nothing.
        add(
            "CREATE TRIGGER sync_daily_steps_update AFTER UPDATE OF steps ON daily_steps " +
                "WHEN $NOT_APPLYING AND NEW.steps != OLD.steps " +
                "BEGIN ${pending("days", day, 0)} END",
        )
        // xp_events / progress / daily_streak: plain upserts.
        add(
            "CREATE TRIGGER sync_xp_events_insert AFTER INSERT ON xp_events " +
                "WHEN $NOT_APPLYING BEGIN " +
                "${pending("xp", "NEW.type || '|' || NEW.sourceId", 0)} END",
        )
        // progress, like daily_streak below, is a single document 'main', so every write replaces
        // the same pending row.
        add(
            "CREATE TRIGGER sync_progress_insert AFTER INSERT ON progress " +
                "WHEN $NOT_APPLYING BEGIN ${pending("progress", "'main'", 0)} END",
        )
        add(
            "CREATE TRIGGER sync_progress_update AFTER UPDATE ON progress " +
                "WHEN $NOT_APPLYING BEGIN ${pending("progress", "'main'", 0)} END",
        )
        add(
            "CREATE TRIGGER sync_daily_streak_insert AFTER INSERT ON daily_streak " +
                "WHEN $NOT_APPLYING BEGIN ${pending("streak", "'main'", 0)} END",
        )
        add(
            "CREATE TRIGGER sync_daily_streak_update AFTER UPDATE ON daily_streak " +
                "WHEN $NOT_APPLYING BEGIN ${pending("streak", "'main'", 0)} END",
        )
        // The two day-extras tables: triggered on their OWN writes.
        for (table in listOf("goal_snapshots", "streak_days")) {
            // Both tables feed one dayExtras document per day, so a row for the same day in either
            // table queues the same id; deletes are not tracked.
            for (event in listOf("INSERT", "UPDATE")) {
                add(
                    "CREATE TRIGGER sync_${table}_${event.lowercase()} " +
                        "AFTER $event ON $table WHEN $NOT_APPLYING " +
                        "BEGIN ${pending("dayExtras", "date(NEW.date * 86400, 'unixepoch')", 0)} END",
                )
            }
        }
        // daily_goal_completions: resolve the goal to (date, syncId) inline.
        for ((event, row, deleted) in listOf(
            Triple("INSERT", "NEW", 0),
            Triple("DELETE", "OLD", 1),
        )) {
            // Document id is the completion's local calendar day, from its millisecond date,
            // joined to the goal's syncId; it is NULL when the goal row is gone, and the WHEN
            // clause then skips queueing.
            val docIdExpr =
                "(SELECT date($row.date / 1000, 'unixepoch', 'localtime') || '|' || syncId " +
                    "FROM daily_goals WHERE id = $row.goalId)"
            add(
                "CREATE TRIGGER sync_completions_${event.lowercase()} " +
                    "AFTER $event ON daily_goal_completions WHEN $NOT_APPLYING " +
                    "AND $docIdExpr IS NOT NULL BEGIN " +
                    "${pending("dayGoals", docIdExpr, deleted)} END",
            )
        }
    }

    /**
     * Trigger names are the word after CREATE TRIGGER, so install drops exactly the triggers
     * statements() creates.
     */
    private fun names() = statements().map { it.removePrefix("CREATE TRIGGER ").substringBefore(' ') }

    /**
     * Idempotent install: clears the "applying" flag, seeds the seq counter
     * from the current max pending seq, and recreates every trigger.
     */
    fun install(db: SupportSQLiteDatabase) {
        // Removes a flag that may still be set, so the triggers are active once installed.
        db.execSQL("DELETE FROM sync_state WHERE `key` = '$APPLYING'")
        // Seeds the counter only if it is absent, starting at the highest queued seq so new seqs
        // come after existing ones; an existing counter is kept.
        db.execSQL(
            "INSERT OR IGNORE INTO sync_state (`key`, value) " +
                "SELECT '$SEQ', IFNULL(MAX(seq), 0) FROM pending_changes",
        )
        // Dropping first lets install rerun and replace triggers whose definitions changed.
        for (name in names()) {
            db.execSQL("DROP TRIGGER IF EXISTS `$name`")
        }
        for (statement in statements()) {
            db.execSQL(statement)
        }
    }

    /**
     * Marks every existing local record pending, one seq per collection,
     * in the order the collections are queued below.
     */
    fun queueEverything(db: SupportSQLiteDatabase) {
        // Local numbering, separate from the sync_state counter: collections get 1, 2, 3 and so on
        // in call order.
        var seq = 0
        fun queue(collection: String, select: String, vararg needs: String) {
            // A skipped collection uses no seq, so the collections after it each move down by one.
            if (needs.any { !exists(db, it) }) return // a required table is missing
            val start = ++seq
            db.execSQL(
                "INSERT OR REPLACE INTO pending_changes (collection, docId, deleted, seq) " +
                    "SELECT '$collection', docId, 0, $start FROM ($select)",
            )
        }
        // mapOf keeps insertion order, so waterEntries gets seq 1 and customExercises seq 6.
        for ((table, collection) in SYNCED_TABLES) {
            queue(collection, "SELECT ${idColumn(table)} AS docId FROM `$table`", table)
        }
        queue("profile", "SELECT 'main' AS docId FROM user_profile")
        queue(
            "achievements",
            "SELECT CAST(id AS TEXT) AS docId FROM achievements WHERE dateUnlocked IS NOT NULL",
        )
        queue("days", "SELECT date(date * 86400, 'unixepoch') AS docId FROM daily_steps")
        queue("streak", "SELECT 'main' AS docId FROM daily_streak", "daily_streak")
        queue("xp", "SELECT type || '|' || sourceId AS docId FROM xp_events", "xp_events")
        queue("progress", "SELECT 'main' AS docId FROM progress", "progress")
        // UNION merges days present in both tables into one document id.
        queue(
            "dayExtras",
            "SELECT date(date * 86400, 'unixepoch') AS docId FROM goal_snapshots " +
                "UNION SELECT date(date * 86400, 'unixepoch') FROM streak_days",
            "goal_snapshots",
            "streak_days",
        )
        // Uses the same id format as the completion triggers; the inner join drops completions
        // whose goal row no longer exists.
        queue(
            "dayGoals",
            "SELECT date(c.date / 1000, 'unixepoch', 'localtime') || '|' || g.syncId AS docId " +
                "FROM daily_goal_completions c JOIN daily_goals g ON g.id = c.goalId",
        )
    }

    /**
     * True when sqlite_master lists a table with this exact name.
     */
    private fun exists(db: SupportSQLiteDatabase, table: String): Boolean =
        db.query(
            "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?",
            arrayOf(table),
        ).use { it.moveToFirst() }
}
