/*
 * Reads and writes water_intake entries in millilitres. Inserts and deletes run writable inside a
 * transaction, and the sums run read-only. The observe variants are Flows that Room re-runs on
 * every change to water_intake. COALESCE turns the NULL that SUM gives over no rows into 0.
 */
package com.obdero.fitnessapp.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/** Room-style implementation of [WaterIntakeDao]; sums are 0 for a day without intake. */
public class WaterIntakeDao_Impl(
  private val __db: RoomDatabase,
) : WaterIntakeDao {
  private val __insertAdapter: EntityInsertAdapter<WaterIntake> = WATER_INTAKE.insert("INSERT OR ABORT")

  public override suspend fun insert(intake: WaterIntake): Long = performSuspending(__db, false, true) {
    __insertAdapter.insertAndReturnId(it, intake)
  }

  public override fun observeSumForDate(date: Long): Flow<Int> = createFlow(__db, false, arrayOf("water_intake")) {
    it.queryList("SELECT COALESCE(SUM(amountMl), 0) FROM water_intake WHERE date = ?", date) { getLong(0).toInt() }.first()
  }

  public override fun observeSumBetween(from: Long, until: Long): Flow<Int> =
    createFlow(__db, false, arrayOf("water_intake")) {
      // The range is half-open: from counts and until does not, so back-to-back ranges never count
      // a row twice.
      it.queryList("SELECT COALESCE(SUM(amountMl), 0) FROM water_intake WHERE date >= ? AND date < ?", from, until) {
        getLong(0).toInt()
      }.first()
    }

  public override suspend fun sumForDate(date: Long): Int = performSuspending(__db, true, false) {
    it.queryList("SELECT COALESCE(SUM(amountMl), 0) FROM water_intake WHERE date = ?", date) { getLong(0).toInt() }.first()
  }

  public override suspend fun sumLoggedSince(since: Long): Int = performSuspending(__db, true, false) {
    // Filters on loggedAt, when the entry was recorded, not on the day it is booked to.
    it.queryList("SELECT COALESCE(SUM(amountMl), 0) FROM water_intake WHERE loggedAt >= ?", since) {
      getLong(0).toInt()
    }.first()
  }

  public override suspend fun deleteById(id: Long): Int = performSuspending(__db, false, true) {
    it.execute("DELETE FROM water_intake WHERE id = ?", id)
    // Returns 1 when the id existed, 0 otherwise.
    getTotalChangedRows(it)
  }

  public override suspend fun deleteLatestForDate(date: Long): Unit = performSuspending(__db, false, true) {
    // Removes the most recently logged entry of that day. With no entries, the subquery yields
    // NULL, id = NULL matches nothing, and the call changes nothing.
    it.execute(
      "DELETE FROM water_intake WHERE id = (SELECT id FROM water_intake WHERE date = ? ORDER BY loggedAt DESC LIMIT 1)",
      date,
    )
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
