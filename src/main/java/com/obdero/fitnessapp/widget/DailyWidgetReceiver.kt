/*
 * Hooks DailyWidget into Android's app-widget broadcasts by returning it from glanceAppWidget, so
 * Glance can update its instances.
 */
package com.obdero.fitnessapp.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/**
 * Receiver for the daily widget.
 */
class DailyWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = DailyWidget()
}
