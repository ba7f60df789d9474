/*
 * Groups the show flag, optional session quote and custom text into one Triple.
 */
package com.obdero.fitnessapp.ui.share

import com.obdero.fitnessapp.share.SessionQuote

private fun quoteChoiceTriple(
    show: Boolean, session: SessionQuote?, custom: String,
): Triple<Boolean, SessionQuote?, String> = Triple(show, session, custom)
