/*
 * Wraps TextToSpeech. The engine starts at construction, and its init callback sets ready, so
 * speak drops lines until that succeeds. After release, speak drops everything.
 */
package com.obdero.fitnessapp.coach

import android.content.Context
import android.speech.tts.TextToSpeech

/**
 * Speaks coach lines through the phone's text-to-speech engine. When no engine starts,
 * [onUnavailable] is called and lines are dropped.
 */
class CoachVoice(context: Context, onUnavailable: () -> Unit) {
    private var ready = false
    private val tts = TextToSpeech(context.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
        if (!ready) onUnavailable()
    }

    /** Speaks [text], queued after any line still being spoken. */
    fun speak(text: String) {
        if (ready) tts.speak(text, TextToSpeech.QUEUE_ADD, null, text.hashCode().toString())
    }

    fun release() {
        // Cleared before shutdown so a later speak call is dropped instead of reaching the stopped
        // engine.
        ready = false
        tts.stop()
        tts.shutdown()
    }
}
