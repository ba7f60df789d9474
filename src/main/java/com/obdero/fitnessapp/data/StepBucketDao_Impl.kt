package com.obdero.fitnessapp.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import java.time.LocalDate
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class StepBucketDao_Impl(
  __db: RoomDatabase,
) : StepBucketDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfStepBucketEntity: EntityUpsertAdapter<StepBucketEntity>

  private val __localDateConverter: LocalDateConverter = LocalDateConverter()
  init {
    this.__db = __db
    this.__upsertAdapterOfStepBucketEntity = EntityUpsertAdapter<StepBucketEntity>(object : EntityInsertAdapter<StepBucketEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `step_buckets` (`endMinute`,`date`,`minutes`,`steps`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StepBucketEntity) {
        statement.bindLong(1, entity.endMinute)
        val _tmp: Long = __localDateConverter.toEpochDay(entity.date)
        statement.bindLong(2, _tmp)
        statement.bindLong(3, entity.minutes.toLong())
        statement.bindLong(4, entity.steps.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<StepBucketEntity>() {
      protected override fun createQuery(): String = "UPDATE `step_buckets` SET `endMinute` = ?,`date` = ?,`minutes` = ?,`steps` = ? WHERE `endMinute` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: StepBucketEntity) {
        statement.bindLong(1, entity.endMinute)
        val _tmp: Long = __localDateConverter.toEpochDay(entity.date)
        statement.bindLong(2, _tmp)
        statement.bindLong(3, entity.minutes.toLong())
        statement.bindLong(4, entity.steps.toLong())
        statement.bindLong(5, entity.endMinute)
      }
    })
  }

  public override suspend fun add(
    endMinute: Long,
    date: LocalDate,
    minutes: Int,
    steps: Int,
  ): Unit = performInTransactionSuspending(__db) {
        super@StepBucketDao_Impl.add(endMinute, date, minutes, steps)
      }

  public override suspend fun upsert(bucket: StepBucketEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfStepBucketEntity.upsert(_connection, bucket)
  }

  public override suspend fun get(endMinute: Long): StepBucketEntity? {
    val _sql: String = "SELECT * FROM step_buckets WHERE endMinute = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, endMinute)
        val _columnIndexOfEndMinute: Int = getColumnIndexOrThrow(_stmt, "endMinute")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfMinutes: Int = getColumnIndexOrThrow(_stmt, "minutes")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _result: StepBucketEntity?
        if (_stmt.step()) {
          val _tmpEndMinute: Long
          _tmpEndMinute = _stmt.getLong(_columnIndexOfEndMinute)
          val _tmpDate: LocalDate
          val _tmp: Long
          _tmp = _stmt.getLong(_columnIndexOfDate)
          _tmpDate = __localDateConverter.fromEpochDay(_tmp)
          val _tmpMinutes: Int
          _tmpMinutes = _stmt.getLong(_columnIndexOfMinutes).toInt()
          val _tmpSteps: Int
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          _result = StepBucketEntity(_tmpEndMinute,_tmpDate,_tmpMinutes,_tmpSteps)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeRunningSteps(): Flow<List<DayRunningSteps>> {
    val _sql: String = "SELECT date, SUM(steps) AS allSteps, SUM(CASE WHEN EXISTS (SELECT 1 FROM cardio_sessions c WHERE c.manualEntry = 0 AND c.date < (b.endMinute + 1) * 60000 AND c.date + c.durationSec * 1000 > (b.endMinute - b.minutes + 1) * 60000) THEN 0 ELSE steps END) AS outsideSessionSteps FROM step_buckets b WHERE b.steps >= 140 * b.minutes GROUP BY date"
    return createFlow(__db, false, arrayOf("cardio_sessions", "step_buckets")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDate: Int = 0
        val _columnIndexOfAllSteps: Int = 1
        val _columnIndexOfOutsideSessionSteps: Int = 2
        val _result: MutableList<DayRunningSteps> = mutableListOf()
        while (_stmt.step()) {
          val _item: DayRunningSteps
          val _tmpDate: LocalDate
          val _tmp: Long
          _tmp = _stmt.getLong(_columnIndexOfDate)
          _tmpDate = __localDateConverter.fromEpochDay(_tmp)
          val _tmpAllSteps: Int
          _tmpAllSteps = _stmt.getLong(_columnIndexOfAllSteps).toInt()
          val _tmpOutsideSessionSteps: Int
          _tmpOutsideSessionSteps = _stmt.getLong(_columnIndexOfOutsideSessionSteps).toInt()
          _item = DayRunningSteps(_tmpDate,_tmpAllSteps,_tmpOutsideSessionSteps)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun bucketsOn(date: LocalDate): List<StepBucketEntity> {
    val _sql: String = "SELECT * FROM step_buckets WHERE date = ? ORDER BY endMinute"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        val _tmp: Long = __localDateConverter.toEpochDay(date)
        _stmt.bindLong(_argIndex, _tmp)
        val _columnIndexOfEndMinute: Int = getColumnIndexOrThrow(_stmt, "endMinute")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfMinutes: Int = getColumnIndexOrThrow(_stmt, "minutes")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _result: MutableList<StepBucketEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: StepBucketEntity
          val _tmpEndMinute: Long
          _tmpEndMinute = _stmt.getLong(_columnIndexOfEndMinute)
          val _tmpDate: LocalDate
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfDate)
          _tmpDate = __localDateConverter.fromEpochDay(_tmp_1)
          val _tmpMinutes: Int
          _tmpMinutes = _stmt.getLong(_columnIndexOfMinutes).toInt()
          val _tmpSteps: Int
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          _item = StepBucketEntity(_tmpEndMinute,_tmpDate,_tmpMinutes,_tmpSteps)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pruneWalkingBefore(today: LocalDate): Unit {
    val _sql: String = "DELETE FROM step_buckets WHERE date < ? AND steps < 140 * minutes"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        val _tmp: Long = __localDateConverter.toEpochDay(today)
        _stmt.bindLong(_argIndex, _tmp)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
