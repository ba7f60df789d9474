/*
 * Keeps one user profile in storage through the DAO, reading it once or as a stream and writing it
 * back with upsert. saveProfile builds a fresh record with a computed stride and timestamp. Each
 * update method reads the current record, returns silently if none exists, and upserts a copy with
 * only its fields changed. Stride is recomputed from height unless the stored record marks it as
 * custom.
 */
package com.obdero.fitnessapp.data

import kotlinx.coroutines.flow.Flow

class UserProfileRepository(private val dao: UserProfileDao) {

    fun observeProfile(): Flow<UserProfile?> = dao.observe()

    suspend fun getProfile(): UserProfile? = dao.get()

    /**
     * Loads the whole record only to test it for null.
     */
    suspend fun hasProfile(): Boolean = dao.get() != null

    suspend fun saveProfile(
        fullName: String,
        username: String,
        heightCm: Double,
        weightKg: Double,
        dailyWaterGoalMl: Int,
        dateOfBirth: Long? = null
    ) {
        // Fields not passed here, such as photoJpeg, sex or strideCustom, get whatever defaults
        // UserProfile declares.
        dao.upsert(
            UserProfile(
                fullName = fullName,
                username = username,
                heightCm = heightCm,
                weightKg = weightKg,
                strideLengthM = calculateStrideLengthM(heightCm),
                dailyWaterGoalMl = dailyWaterGoalMl,
                dateOfBirth = dateOfBirth,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    suspend fun updateUsername(username: String) {
        // An update made before any profile exists is dropped without error.
        val current = dao.get() ?: return
        // The copy-based updates keep the old updatedAt; only saveProfile stamps the current time.
        dao.upsert(current.copy(username = username))
    }

    suspend fun updatePhoto(photoJpeg: ByteArray?) {
        val current = dao.get() ?: return
        dao.upsert(current.copy(photoJpeg = photoJpeg))
    }

    suspend fun updateWaterGoal(dailyWaterGoalMl: Int) {
        val current = dao.get() ?: return
        dao.upsert(current.copy(dailyWaterGoalMl = dailyWaterGoalMl))
    }

    /** Re-derives stride when the height changes, unless the user set a custom stride. */
    suspend fun updateHeight(heightCm: Double) {
        val current = dao.get() ?: return
        dao.upsert(
            current.copy(
                heightCm = heightCm,
                strideLengthM = if (current.strideCustom) current.strideLengthM
                else calculateStrideLengthM(heightCm)
            )
        )
    }

    /**
     * Uses the same stride rule as updateHeight, together with the new weight and water goal.
     */
    suspend fun updateMeasurements(heightCm: Double, weightKg: Double, dailyWaterGoalMl: Int) {
        val current = dao.get() ?: return
        dao.upsert(
            current.copy(
                heightCm = heightCm,
                weightKg = weightKg,
                strideLengthM = if (current.strideCustom) current.strideLengthM
                else calculateStrideLengthM(heightCm),
                dailyWaterGoalMl = dailyWaterGoalMl
            )
        )
    }

    /**
     * A custom stride marks the stride as user-set; a manually chosen water goal
     * clears the suggestion flags.
     */
    suspend fun updateDetails(
        fullName: String,
        heightCm: Double,
        weightKg: Double,
        dateOfBirth: Long?,
        dailyWaterGoalMl: Int,
        sex: String? = null,
        pregnant: Boolean = false,
        breastfeeding: Boolean = false,
        waterGoalManual: Boolean = false,
        customStrideM: Double? = null
    ) {
        val current = dao.get() ?: return
        // Passing no custom stride clears strideCustom and recomputes the stride from height, so
        // 180 cm gives 0.415 × 180 / 100 = 0.747 m.
        val stride = customStrideM ?: calculateStrideLengthM(heightCm)
        val customStride = customStrideM != null
        // A suggestion flag stays true only if it was already true and the goal was not set
        // manually. This method never sets either flag to true.
        dao.upsert(
            current.copy(
                fullName = fullName,
                heightCm = heightCm,
                weightKg = weightKg,
                strideLengthM = stride,
                strideCustom = customStride,
                dailyWaterGoalMl = dailyWaterGoalMl,
                dateOfBirth = dateOfBirth,
                sex = sex,
                pregnant = pregnant,
                breastfeeding = breastfeeding,
                waterGoalSuggested = current.waterGoalSuggested && !waterGoalManual,
                waterGoalNotice = current.waterGoalNotice && !waterGoalManual
            )
        )
    }

    /**
     * Callable without a repository instance, and stride grows in proportion to height.
     */
    companion object {
        /** Estimated stride length in metres from height in centimetres. */
        fun calculateStrideLengthM(heightCm: Double): Double = 0.415 * heightCm / 100.0
    }
}
