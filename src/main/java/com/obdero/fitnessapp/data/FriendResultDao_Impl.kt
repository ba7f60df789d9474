package com.obdero.fitnessapp.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FriendResultDao_Impl(
  __db: RoomDatabase,
) : FriendResultDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfFriendResultEntity: EntityInsertAdapter<FriendResultEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfFriendResultEntity = object : EntityInsertAdapter<FriendResultEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `friend_results` (`periodId`,`kind`,`winnerUids`,`winnerNames`,`winnerSteps`,`myRank`,`participants`,`iWon`,`createdAt`,`bannerSeen`,`achParticipants`,`achRank`,`achWon`,`achLast`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FriendResultEntity) {
        statement.bindText(1, entity.periodId)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.winnerUids)
        statement.bindText(4, entity.winnerNames)
        statement.bindLong(5, entity.winnerSteps.toLong())
        val _tmpMyRank: Int? = entity.myRank
        if (_tmpMyRank == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpMyRank.toLong())
        }
        statement.bindLong(7, entity.participants.toLong())
        val _tmp: Int = if (entity.iWon) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        statement.bindLong(9, entity.createdAt)
        val _tmp_1: Int = if (entity.bannerSeen) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
        statement.bindLong(11, entity.achParticipants.toLong())
        val _tmpAchRank: Int? = entity.achRank
        if (_tmpAchRank == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpAchRank.toLong())
        }
        val _tmp_2: Int = if (entity.achWon) 1 else 0
        statement.bindLong(13, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.achLast) 1 else 0
        statement.bindLong(14, _tmp_3.toLong())
      }
    }
  }

  public override suspend fun insert(result: FriendResultEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfFriendResultEntity.insertAndReturnId(_connection, result)
    _result
  }

  public override suspend fun savedIds(): List<String> {
    val _sql: String = "SELECT periodId FROM friend_results"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<FriendResultEntity> {
    val _sql: String = "SELECT * FROM friend_results"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPeriodId: Int = getColumnIndexOrThrow(_stmt, "periodId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfWinnerUids: Int = getColumnIndexOrThrow(_stmt, "winnerUids")
        val _columnIndexOfWinnerNames: Int = getColumnIndexOrThrow(_stmt, "winnerNames")
        val _columnIndexOfWinnerSteps: Int = getColumnIndexOrThrow(_stmt, "winnerSteps")
        val _columnIndexOfMyRank: Int = getColumnIndexOrThrow(_stmt, "myRank")
        val _columnIndexOfParticipants: Int = getColumnIndexOrThrow(_stmt, "participants")
        val _columnIndexOfIWon: Int = getColumnIndexOrThrow(_stmt, "iWon")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfBannerSeen: Int = getColumnIndexOrThrow(_stmt, "bannerSeen")
        val _columnIndexOfAchParticipants: Int = getColumnIndexOrThrow(_stmt, "achParticipants")
        val _columnIndexOfAchRank: Int = getColumnIndexOrThrow(_stmt, "achRank")
        val _columnIndexOfAchWon: Int = getColumnIndexOrThrow(_stmt, "achWon")
        val _columnIndexOfAchLast: Int = getColumnIndexOrThrow(_stmt, "achLast")
        val _result: MutableList<FriendResultEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FriendResultEntity
          val _tmpPeriodId: String
          _tmpPeriodId = _stmt.getText(_columnIndexOfPeriodId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpWinnerUids: String
          _tmpWinnerUids = _stmt.getText(_columnIndexOfWinnerUids)
          val _tmpWinnerNames: String
          _tmpWinnerNames = _stmt.getText(_columnIndexOfWinnerNames)
          val _tmpWinnerSteps: Int
          _tmpWinnerSteps = _stmt.getLong(_columnIndexOfWinnerSteps).toInt()
          val _tmpMyRank: Int?
          if (_stmt.isNull(_columnIndexOfMyRank)) {
            _tmpMyRank = null
          } else {
            _tmpMyRank = _stmt.getLong(_columnIndexOfMyRank).toInt()
          }
          val _tmpParticipants: Int
          _tmpParticipants = _stmt.getLong(_columnIndexOfParticipants).toInt()
          val _tmpIWon: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIWon).toInt()
          _tmpIWon = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpBannerSeen: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfBannerSeen).toInt()
          _tmpBannerSeen = _tmp_1 != 0
          val _tmpAchParticipants: Int
          _tmpAchParticipants = _stmt.getLong(_columnIndexOfAchParticipants).toInt()
          val _tmpAchRank: Int?
          if (_stmt.isNull(_columnIndexOfAchRank)) {
            _tmpAchRank = null
          } else {
            _tmpAchRank = _stmt.getLong(_columnIndexOfAchRank).toInt()
          }
          val _tmpAchWon: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAchWon).toInt()
          _tmpAchWon = _tmp_2 != 0
          val _tmpAchLast: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfAchLast).toInt()
          _tmpAchLast = _tmp_3 != 0
          _item = FriendResultEntity(_tmpPeriodId,_tmpKind,_tmpWinnerUids,_tmpWinnerNames,_tmpWinnerSteps,_tmpMyRank,_tmpParticipants,_tmpIWon,_tmpCreatedAt,_tmpBannerSeen,_tmpAchParticipants,_tmpAchRank,_tmpAchWon,_tmpAchLast)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeResults(): Flow<List<FriendResultEntity>> {
    val _sql: String = "SELECT * FROM friend_results WHERE participants >= 2 AND kind != 'DAY' ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("friend_results")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPeriodId: Int = getColumnIndexOrThrow(_stmt, "periodId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfWinnerUids: Int = getColumnIndexOrThrow(_stmt, "winnerUids")
        val _columnIndexOfWinnerNames: Int = getColumnIndexOrThrow(_stmt, "winnerNames")
        val _columnIndexOfWinnerSteps: Int = getColumnIndexOrThrow(_stmt, "winnerSteps")
        val _columnIndexOfMyRank: Int = getColumnIndexOrThrow(_stmt, "myRank")
        val _columnIndexOfParticipants: Int = getColumnIndexOrThrow(_stmt, "participants")
        val _columnIndexOfIWon: Int = getColumnIndexOrThrow(_stmt, "iWon")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfBannerSeen: Int = getColumnIndexOrThrow(_stmt, "bannerSeen")
        val _columnIndexOfAchParticipants: Int = getColumnIndexOrThrow(_stmt, "achParticipants")
        val _columnIndexOfAchRank: Int = getColumnIndexOrThrow(_stmt, "achRank")
        val _columnIndexOfAchWon: Int = getColumnIndexOrThrow(_stmt, "achWon")
        val _columnIndexOfAchLast: Int = getColumnIndexOrThrow(_stmt, "achLast")
        val _result: MutableList<FriendResultEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FriendResultEntity
          val _tmpPeriodId: String
          _tmpPeriodId = _stmt.getText(_columnIndexOfPeriodId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpWinnerUids: String
          _tmpWinnerUids = _stmt.getText(_columnIndexOfWinnerUids)
          val _tmpWinnerNames: String
          _tmpWinnerNames = _stmt.getText(_columnIndexOfWinnerNames)
          val _tmpWinnerSteps: Int
          _tmpWinnerSteps = _stmt.getLong(_columnIndexOfWinnerSteps).toInt()
          val _tmpMyRank: Int?
          if (_stmt.isNull(_columnIndexOfMyRank)) {
            _tmpMyRank = null
          } else {
            _tmpMyRank = _stmt.getLong(_columnIndexOfMyRank).toInt()
          }
          val _tmpParticipants: Int
          _tmpParticipants = _stmt.getLong(_columnIndexOfParticipants).toInt()
          val _tmpIWon: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIWon).toInt()
          _tmpIWon = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpBannerSeen: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfBannerSeen).toInt()
          _tmpBannerSeen = _tmp_1 != 0
          val _tmpAchParticipants: Int
          _tmpAchParticipants = _stmt.getLong(_columnIndexOfAchParticipants).toInt()
          val _tmpAchRank: Int?
          if (_stmt.isNull(_columnIndexOfAchRank)) {
            _tmpAchRank = null
          } else {
            _tmpAchRank = _stmt.getLong(_columnIndexOfAchRank).toInt()
          }
          val _tmpAchWon: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAchWon).toInt()
          _tmpAchWon = _tmp_2 != 0
          val _tmpAchLast: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfAchLast).toInt()
          _tmpAchLast = _tmp_3 != 0
          _item = FriendResultEntity(_tmpPeriodId,_tmpKind,_tmpWinnerUids,_tmpWinnerNames,_tmpWinnerSteps,_tmpMyRank,_tmpParticipants,_tmpIWon,_tmpCreatedAt,_tmpBannerSeen,_tmpAchParticipants,_tmpAchRank,_tmpAchWon,_tmpAchLast)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeUnseen(): Flow<List<FriendResultEntity>> {
    val _sql: String = "SELECT * FROM friend_results WHERE participants >= 2 AND kind != 'DAY' AND bannerSeen = 0 ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("friend_results")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPeriodId: Int = getColumnIndexOrThrow(_stmt, "periodId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfWinnerUids: Int = getColumnIndexOrThrow(_stmt, "winnerUids")
        val _columnIndexOfWinnerNames: Int = getColumnIndexOrThrow(_stmt, "winnerNames")
        val _columnIndexOfWinnerSteps: Int = getColumnIndexOrThrow(_stmt, "winnerSteps")
        val _columnIndexOfMyRank: Int = getColumnIndexOrThrow(_stmt, "myRank")
        val _columnIndexOfParticipants: Int = getColumnIndexOrThrow(_stmt, "participants")
        val _columnIndexOfIWon: Int = getColumnIndexOrThrow(_stmt, "iWon")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfBannerSeen: Int = getColumnIndexOrThrow(_stmt, "bannerSeen")
        val _columnIndexOfAchParticipants: Int = getColumnIndexOrThrow(_stmt, "achParticipants")
        val _columnIndexOfAchRank: Int = getColumnIndexOrThrow(_stmt, "achRank")
        val _columnIndexOfAchWon: Int = getColumnIndexOrThrow(_stmt, "achWon")
        val _columnIndexOfAchLast: Int = getColumnIndexOrThrow(_stmt, "achLast")
        val _result: MutableList<FriendResultEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FriendResultEntity
          val _tmpPeriodId: String
          _tmpPeriodId = _stmt.getText(_columnIndexOfPeriodId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpWinnerUids: String
          _tmpWinnerUids = _stmt.getText(_columnIndexOfWinnerUids)
          val _tmpWinnerNames: String
          _tmpWinnerNames = _stmt.getText(_columnIndexOfWinnerNames)
          val _tmpWinnerSteps: Int
          _tmpWinnerSteps = _stmt.getLong(_columnIndexOfWinnerSteps).toInt()
          val _tmpMyRank: Int?
          if (_stmt.isNull(_columnIndexOfMyRank)) {
            _tmpMyRank = null
          } else {
            _tmpMyRank = _stmt.getLong(_columnIndexOfMyRank).toInt()
          }
          val _tmpParticipants: Int
          _tmpParticipants = _stmt.getLong(_columnIndexOfParticipants).toInt()
          val _tmpIWon: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIWon).toInt()
          _tmpIWon = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpBannerSeen: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfBannerSeen).toInt()
          _tmpBannerSeen = _tmp_1 != 0
          val _tmpAchParticipants: Int
          _tmpAchParticipants = _stmt.getLong(_columnIndexOfAchParticipants).toInt()
          val _tmpAchRank: Int?
          if (_stmt.isNull(_columnIndexOfAchRank)) {
            _tmpAchRank = null
          } else {
            _tmpAchRank = _stmt.getLong(_columnIndexOfAchRank).toInt()
          }
          val _tmpAchWon: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAchWon).toInt()
          _tmpAchWon = _tmp_2 != 0
          val _tmpAchLast: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfAchLast).toInt()
          _tmpAchLast = _tmp_3 != 0
          _item = FriendResultEntity(_tmpPeriodId,_tmpKind,_tmpWinnerUids,_tmpWinnerNames,_tmpWinnerSteps,_tmpMyRank,_tmpParticipants,_tmpIWon,_tmpCreatedAt,_tmpBannerSeen,_tmpAchParticipants,_tmpAchRank,_tmpAchWon,_tmpAchLast)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markSeen(periodIds: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE friend_results SET bannerSeen = 1 WHERE periodId IN (")
    val _inputSize: Int = periodIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in periodIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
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
