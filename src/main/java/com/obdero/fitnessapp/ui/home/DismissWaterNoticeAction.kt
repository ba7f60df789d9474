/*
 * A no-argument function object that forwards each call to the view model's dismissWaterNotice.
 */
package com.obdero.fitnessapp.ui.home

@Suppress("UNCHECKED_CAST")
class DismissWaterNoticeAction(private val viewModel: HomeViewModel) : () -> Unit { override fun invoke(): Unit = viewModel.dismissWaterNotice() }
