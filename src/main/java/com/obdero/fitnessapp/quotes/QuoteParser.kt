/*
 * Turns a JSON array of quote objects into Quote values, keeping only the first quote for each
 * text key; unparseable or non-array input gives an empty list.
 */
package com.obdero.fitnessapp.quotes

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object QuoteParser {
    fun parse(json: String): List<Quote> {
        val root = runCatching { Json.parseToJsonElement(json) as? JsonArray }.getOrNull()
            ?: return emptyList()
        return root.mapNotNull { el ->
            val obj = el as? JsonObject ?: return@mapNotNull null
            // Text is trimmed before keying, so copies that differ only in outer whitespace
            // collapse; entries with empty text are skipped.
            val text = obj.str("text")?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            Quote(
                text = text,
                character = obj.str("character")?.takeIf { it.isNotBlank() },
                anime = obj.str("anime")?.takeIf { it.isNotBlank() },
                tags = (obj["tags"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                    ?: emptyList(),
            )
        }.distinctBy { it.key }
    }

    /**
     * JSON null, or a nested array or object, reads as null.
     */
    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
}
