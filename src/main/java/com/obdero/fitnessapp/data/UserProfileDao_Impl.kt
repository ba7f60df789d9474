/*
 * Stores and reads a single user profile row in the SQLite table user_profile through Room. upsert
 * binds every field of a UserProfile into one INSERT OR REPLACE statement, using the insert
 * adapter built once in init. get reads the row with id 0 once, and observe returns a Flow that
 * reads the same row again whenever the table changes. Both readers use the same mapping: column
 * positions are found by name, each column is read with its typed getter, nullable columns are
 * checked first, and integers are turned back into booleans. The database handle and the insert
 * adapter are the only state the methods share.
 */
package com.obdero.fitnessapp.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements UserProfileDao over the given RoomDatabase; every method opens its own connection
 * through Room helpers rather than holding one.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class UserProfileDao_Impl(
  __db: RoomDatabase,
) : UserProfileDao {
  /**
   * Every method runs its work through this database, so a write here wakes any Flow returned by
   * observe.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused for every upsert, so the SQL text and the binding order are defined in a
   * single place.
   */
  private val __insertAdapterOfUserProfile: EntityInsertAdapter<UserProfile>
  init {
    this.__db = __db
    // The adapter pairs the statement text with a bind step, and the insert call runs one against
    // the other.
    this.__insertAdapterOfUserProfile = object : EntityInsertAdapter<UserProfile>() {
      // On a clash with a unique constraint, INSERT OR REPLACE deletes the existing row and writes
      // the new one, so saving the same id twice still leaves one row. The 18 placeholders follow
      // the column list in order.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `user_profile` (`id`,`fullName`,`username`,`heightCm`,`weightKg`,`strideLengthM`,`strideCustom`,`dailyWaterGoalMl`,`dateOfBirth`,`createdAt`,`updatedAt`,`photoJpeg`,`sex`,`pregnant`,`breastfeeding`,`waterGoalSuggested`,`waterSuggestionSeenMl`,`waterGoalNotice`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder indexes start at 1, and index N fills the Nth column named in createQuery.
      // Adding a field means changing the query, this method and both readers in step.
      protected override fun bind(statement: SQLiteStatement, entity: UserProfile) {
        // The Int id is widened to Long because SQLite integer binds take Long.
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.fullName)
        statement.bindText(3, entity.username)
        statement.bindDouble(4, entity.heightCm)
        statement.bindDouble(5, entity.weightKg)
        // Nullable values are bound as SQL NULL rather than a default, so the readers can tell
        // "not set" apart from 0.0.
        val _tmpStrideLengthM: Double? = entity.strideLengthM
        if (_tmpStrideLengthM == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpStrideLengthM)
        }
        // SQLite has no boolean type, so true is stored as 1 and false as 0. The readers turn it
        // back with != 0.
        val _tmp: Int = if (entity.strideCustom) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindLong(8, entity.dailyWaterGoalMl.toLong())
        // dateOfBirth is kept as a Long or NULL. This code gives it no unit or epoch.
        val _tmpDateOfBirth: Long? = entity.dateOfBirth
        if (_tmpDateOfBirth == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpDateOfBirth)
        }
        statement.bindLong(10, entity.createdAt)
        statement.bindLong(11, entity.updatedAt)
        // The photo bytes are written as a BLOB without change. A null photo becomes NULL, not an
        // empty blob.
        val _tmpPhotoJpeg: ByteArray? = entity.photoJpeg
        if (_tmpPhotoJpeg == null) {
          statement.bindNull(12)
        } else {
          statement.bindBlob(12, _tmpPhotoJpeg)
        }
        // sex is free text here, and no set of allowed values is checked before binding.
        val _tmpSex: String? = entity.sex
        if (_tmpSex == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpSex)
        }
        // Stored as 1 or 0 with the same rule as strideCustom above.
        val _tmp_1: Int = if (entity.pregnant) 1 else 0
        statement.bindLong(14, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.breastfeeding) 1 else 0
        statement.bindLong(15, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.waterGoalSuggested) 1 else 0
        statement.bindLong(16, _tmp_3.toLong())
        // Written as a plain integer, like dailyWaterGoalMl.
        statement.bindLong(17, entity.waterSuggestionSeenMl.toLong())
        val _tmp_4: Int = if (entity.waterGoalNotice) 1 else 0
        statement.bindLong(18, _tmp_4.toLong())
      }
    }
  }

  /**
   * Runs as a write (not read-only) inside a transaction, so the insert either completes or leaves
   * the table unchanged. The row written keeps whatever id the profile carries.
   */
  public override suspend fun upsert(profile: UserProfile): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfUserProfile.insert(_connection, profile)
  }

  /**
   * Returns null when no row has id 0. It never reads more than one row.
   */
  public override suspend fun get(): UserProfile? {
    // The id is fixed at 0 in the SQL, so this method only sees a profile saved with id 0.
    val _sql: String = "SELECT * FROM user_profile WHERE id = 0"
    // The two flags mark the work as read-only and not wrapped in a transaction, which is enough
    // for one SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions are looked up by name, so the order of columns returned by SELECT * does not
        // matter. A missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFullName: Int = getColumnIndexOrThrow(_stmt, "fullName")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfHeightCm: Int = getColumnIndexOrThrow(_stmt, "heightCm")
        val _columnIndexOfWeightKg: Int = getColumnIndexOrThrow(_stmt, "weightKg")
        val _columnIndexOfStrideLengthM: Int = getColumnIndexOrThrow(_stmt, "strideLengthM")
        val _columnIndexOfStrideCustom: Int = getColumnIndexOrThrow(_stmt, "strideCustom")
        val _columnIndexOfDailyWaterGoalMl: Int = getColumnIndexOrThrow(_stmt, "dailyWaterGoalMl")
        val _columnIndexOfDateOfBirth: Int = getColumnIndexOrThrow(_stmt, "dateOfBirth")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfPhotoJpeg: Int = getColumnIndexOrThrow(_stmt, "photoJpeg")
        val _columnIndexOfSex: Int = getColumnIndexOrThrow(_stmt, "sex")
        val _columnIndexOfPregnant: Int = getColumnIndexOrThrow(_stmt, "pregnant")
        val _columnIndexOfBreastfeeding: Int = getColumnIndexOrThrow(_stmt, "breastfeeding")
        val _columnIndexOfWaterGoalSuggested: Int = getColumnIndexOrThrow(_stmt, "waterGoalSuggested")
        val _columnIndexOfWaterSuggestionSeenMl: Int = getColumnIndexOrThrow(_stmt,
            "waterSuggestionSeenMl")
        val _columnIndexOfWaterGoalNotice: Int = getColumnIndexOrThrow(_stmt, "waterGoalNotice")
        val _result: UserProfile?
        if (_stmt.step()) {
          val _tmpId: Int
          // The stored integer comes back as Long and is narrowed to Int to match the id field.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpFullName: String
          _tmpFullName = _stmt.getText(_columnIndexOfFullName)
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpHeightCm: Double
          _tmpHeightCm = _stmt.getDouble(_columnIndexOfHeightCm)
          val _tmpWeightKg: Double
          _tmpWeightKg = _stmt.getDouble(_columnIndexOfWeightKg)
          val _tmpStrideLengthM: Double?
          if (_stmt.isNull(_columnIndexOfStrideLengthM)) {
            _tmpStrideLengthM = null
          } else {
            _tmpStrideLengthM = _stmt.getDouble(_columnIndexOfStrideLengthM)
          }
          val _tmpStrideCustom: Boolean
          val _tmp: Int
          // Any value other than 0 reads as true, so a stored 1 gives true and a stored 0 gives
          // false.
          _tmp = _stmt.getLong(_columnIndexOfStrideCustom).toInt()
          _tmpStrideCustom = _tmp != 0
          val _tmpDailyWaterGoalMl: Int
          _tmpDailyWaterGoalMl = _stmt.getLong(_columnIndexOfDailyWaterGoalMl).toInt()
          val _tmpDateOfBirth: Long?
          if (_stmt.isNull(_columnIndexOfDateOfBirth)) {
            _tmpDateOfBirth = null
          } else {
            _tmpDateOfBirth = _stmt.getLong(_columnIndexOfDateOfBirth)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpPhotoJpeg: ByteArray?
          if (_stmt.isNull(_columnIndexOfPhotoJpeg)) {
            _tmpPhotoJpeg = null
          } else {
            _tmpPhotoJpeg = _stmt.getBlob(_columnIndexOfPhotoJpeg)
          }
          val _tmpSex: String?
          if (_stmt.isNull(_columnIndexOfSex)) {
            _tmpSex = null
          } else {
            _tmpSex = _stmt.getText(_columnIndexOfSex)
          }
          val _tmpPregnant: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPregnant).toInt()
          _tmpPregnant = _tmp_1 != 0
          val _tmpBreastfeeding: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfBreastfeeding).toInt()
          _tmpBreastfeeding = _tmp_2 != 0
          val _tmpWaterGoalSuggested: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfWaterGoalSuggested).toInt()
          _tmpWaterGoalSuggested = _tmp_3 != 0
          val _tmpWaterSuggestionSeenMl: Int
          _tmpWaterSuggestionSeenMl = _stmt.getLong(_columnIndexOfWaterSuggestionSeenMl).toInt()
          val _tmpWaterGoalNotice: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfWaterGoalNotice).toInt()
          _tmpWaterGoalNotice = _tmp_4 != 0
          // The arguments are positional, so their order must match the UserProfile constructor
          // exactly.
          _result = UserProfile(_tmpId,_tmpFullName,_tmpUsername,_tmpHeightCm,_tmpWeightKg,_tmpStrideLengthM,_tmpStrideCustom,_tmpDailyWaterGoalMl,_tmpDateOfBirth,_tmpCreatedAt,_tmpUpdatedAt,_tmpPhotoJpeg,_tmpSex,_tmpPregnant,_tmpBreastfeeding,_tmpWaterGoalSuggested,_tmpWaterSuggestionSeenMl,_tmpWaterGoalNotice)
        } else {
          _result = null
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even when a column lookup or a
        // getter throws.
        _stmt.close()
      }
    }
  }

  /**
   * The returned Flow runs the query when collected and again each time Room reports a change to
   * user_profile, such as an upsert. It emits null while no row with id 0 exists.
   */
  public override fun observe(): Flow<UserProfile?> {
    val _sql: String = "SELECT * FROM user_profile WHERE id = 0"
    // false means the query is not wrapped in a transaction. The array lists the tables whose
    // changes trigger a new query.
    return createFlow(__db, false, arrayOf("user_profile")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same column mapping as get is repeated here, so a change to one reader must also be
        // made in the other.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFullName: Int = getColumnIndexOrThrow(_stmt, "fullName")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfHeightCm: Int = getColumnIndexOrThrow(_stmt, "heightCm")
        val _columnIndexOfWeightKg: Int = getColumnIndexOrThrow(_stmt, "weightKg")
        val _columnIndexOfStrideLengthM: Int = getColumnIndexOrThrow(_stmt, "strideLengthM")
        val _columnIndexOfStrideCustom: Int = getColumnIndexOrThrow(_stmt, "strideCustom")
        val _columnIndexOfDailyWaterGoalMl: Int = getColumnIndexOrThrow(_stmt, "dailyWaterGoalMl")
        val _columnIndexOfDateOfBirth: Int = getColumnIndexOrThrow(_stmt, "dateOfBirth")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfPhotoJpeg: Int = getColumnIndexOrThrow(_stmt, "photoJpeg")
        val _columnIndexOfSex: Int = getColumnIndexOrThrow(_stmt, "sex")
        val _columnIndexOfPregnant: Int = getColumnIndexOrThrow(_stmt, "pregnant")
        val _columnIndexOfBreastfeeding: Int = getColumnIndexOrThrow(_stmt, "breastfeeding")
        val _columnIndexOfWaterGoalSuggested: Int = getColumnIndexOrThrow(_stmt, "waterGoalSuggested")
        val _columnIndexOfWaterSuggestionSeenMl: Int = getColumnIndexOrThrow(_stmt,
            "waterSuggestionSeenMl")
        val _columnIndexOfWaterGoalNotice: Int = getColumnIndexOrThrow(_stmt, "waterGoalNotice")
        val _result: UserProfile?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpFullName: String
          _tmpFullName = _stmt.getText(_columnIndexOfFullName)
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpHeightCm: Double
          _tmpHeightCm = _stmt.getDouble(_columnIndexOfHeightCm)
          val _tmpWeightKg: Double
          _tmpWeightKg = _stmt.getDouble(_columnIndexOfWeightKg)
          val _tmpStrideLengthM: Double?
          if (_stmt.isNull(_columnIndexOfStrideLengthM)) {
            _tmpStrideLengthM = null
          } else {
            _tmpStrideLengthM = _stmt.getDouble(_columnIndexOfStrideLengthM)
          }
          val _tmpStrideCustom: Boolean
          val _tmp: Int
          // Stored 0 reads as false, and any other value reads as true.
          _tmp = _stmt.getLong(_columnIndexOfStrideCustom).toInt()
          _tmpStrideCustom = _tmp != 0
          val _tmpDailyWaterGoalMl: Int
          _tmpDailyWaterGoalMl = _stmt.getLong(_columnIndexOfDailyWaterGoalMl).toInt()
          val _tmpDateOfBirth: Long?
          if (_stmt.isNull(_columnIndexOfDateOfBirth)) {
            _tmpDateOfBirth = null
          } else {
            _tmpDateOfBirth = _stmt.getLong(_columnIndexOfDateOfBirth)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpPhotoJpeg: ByteArray?
          if (_stmt.isNull(_columnIndexOfPhotoJpeg)) {
            _tmpPhotoJpeg = null
          } else {
            _tmpPhotoJpeg = _stmt.getBlob(_columnIndexOfPhotoJpeg)
          }
          val _tmpSex: String?
          if (_stmt.isNull(_columnIndexOfSex)) {
            _tmpSex = null
          } else {
            _tmpSex = _stmt.getText(_columnIndexOfSex)
          }
          val _tmpPregnant: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPregnant).toInt()
          _tmpPregnant = _tmp_1 != 0
          val _tmpBreastfeeding: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfBreastfeeding).toInt()
          _tmpBreastfeeding = _tmp_2 != 0
          val _tmpWaterGoalSuggested: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfWaterGoalSuggested).toInt()
          _tmpWaterGoalSuggested = _tmp_3 != 0
          val _tmpWaterSuggestionSeenMl: Int
          _tmpWaterSuggestionSeenMl = _stmt.getLong(_columnIndexOfWaterSuggestionSeenMl).toInt()
          val _tmpWaterGoalNotice: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfWaterGoalNotice).toInt()
          _tmpWaterGoalNotice = _tmp_4 != 0
          // Built with the same argument order as get, and it must stay in line with the
          // UserProfile constructor.
          _result = UserProfile(_tmpId,_tmpFullName,_tmpUsername,_tmpHeightCm,_tmpWeightKg,_tmpStrideLengthM,_tmpStrideCustom,_tmpDailyWaterGoalMl,_tmpDateOfBirth,_tmpCreatedAt,_tmpUpdatedAt,_tmpPhotoJpeg,_tmpSex,_tmpPregnant,_tmpBreastfeeding,_tmpWaterGoalSuggested,_tmpWaterSuggestionSeenMl,_tmpWaterGoalNotice)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing the statement in finally releases it on each run of the query, including one
        // that throws.
        _stmt.close()
      }
    }
  }

  /**
   * Reports the type converters this DAO needs, and the list is empty.
   */
  public companion object {
    /**
     * The list is empty because every column maps straight to a SQLite type: text, number, blob or
     * integer flag.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
