/*
 * Forwards uncaught coroutine exceptions to the tracking service's error reporting under the label
 * "coroutine".
 */
package com.obdero.fitnessapp.service

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Keyed as CoroutineExceptionHandler, so adding it to a scope's context makes it that scope's
 * handler.
 */
internal class CoroutineErrorHandler(
    private val service: CardioTrackingService,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        service.reportError("coroutine", exception)
    }
}
