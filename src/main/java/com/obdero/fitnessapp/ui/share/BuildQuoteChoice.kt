/*
 * Builds a share-preview quote choice from a show/session/custom triple plus credit, date and
 * route settings; a null session becomes SessionQuote.NONE, and the credit comes from quoteCredit.
 */
package com.obdero.fitnessapp.ui.share

import com.obdero.fitnessapp.share.RouteView
import com.obdero.fitnessapp.share.SessionQuote

private fun buildQuoteChoice(
    triple: Triple<Boolean, SessionQuote?, String>,
    name: String, signed: Boolean, date: Boolean, view: RouteView,
): SharePreviewViewModel.QuoteChoice {
    val (show, session, custom) = triple
    return SharePreviewViewModel.QuoteChoice(
        achievement = show, session = session ?: SessionQuote.NONE, custom = custom,
        credit = quoteCredit(name, signed), showDate = date, routeView = view,
    )
}
