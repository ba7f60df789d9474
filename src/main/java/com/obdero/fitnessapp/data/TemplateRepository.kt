/*
 * Passes template reads, saves and deletes straight through to SessionTemplateDao, with markUsed
 * stamping the template with the current wall-clock milliseconds.
 */
package com.obdero.fitnessapp.data

import kotlinx.coroutines.flow.Flow

class TemplateRepository(private val dao: SessionTemplateDao) {

    fun observeTemplates(): Flow<List<SessionTemplate>> = dao.observeAll()

    suspend fun getTemplate(id: Long): SessionTemplate? = dao.get(id)

    suspend fun saveTemplate(template: SessionTemplate): Long = dao.insert(template)

    suspend fun markUsed(id: Long) {
        dao.markUsed(id, System.currentTimeMillis())
    }

    suspend fun deleteTemplate(id: Long) {
        dao.delete(id)
    }
}
