/*
 * Renders the home-screen widget from the JSON string that WidgetRules.PREFS holds under
 * WidgetRules.KEY. render reads that string, turns it into a model with WidgetRules.parse and
 * fills one RemoteViews. It then pushes those views to every id it is given. onUpdate only
 * delegates to render, and render sits in the companion so it can be called without a provider
 * instance.
 */
package work.aasc.mobile

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.text.format.DateFormat
import android.view.View
import android.widget.RemoteViews
import java.util.Date

/**
 * The home-screen widget. It shows the model writeWidget last stored, as
 * WidgetRules reads it, and a tap opens the app.
 */
class AascWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) =
        render(context, manager, ids)

    companion object {
        fun render(context: Context, manager: AppWidgetManager, ids: IntArray) {
            // A missing key or a string that WidgetRules.parse rejects gives a null model. The
            // headline then falls back to widget_empty, and the top and updated rows both hide.
            val model = WidgetRules.parse(
                context.getSharedPreferences(WidgetRules.PREFS, Context.MODE_PRIVATE)
                    .getString(WidgetRules.KEY, null),
            )
            val views = RemoteViews(context.packageName, R.layout.widget_aasc)
            views.setTextViewText(
                R.id.widget_headline, model?.headline ?: context.getString(R.string.widget_empty),
            )
            // Hidden when the top item has neither label nor meta.
            val top = listOfNotNull(model?.topLabel, model?.topMeta).joinToString(" · ")
            // Label "Ana" and meta "2 min" give "Ana · 2 min". With only one of them there is no
            // separator, and with neither the row is empty and set to GONE.
            views.setTextViewText(R.id.widget_top, top)
            views.setViewVisibility(R.id.widget_top, if (top.isEmpty()) View.GONE else View.VISIBLE)
            // Hidden when updatedAt is 0.
            val at = model?.updatedAt ?: 0L
            // The time follows the phone's own 12- or 24-hour setting through
            // DateFormat.getTimeFormat.
            views.setTextViewText(
                R.id.widget_updated,
                if (at == 0L) "" else context.getString(R.string.widget_updated, DateFormat.getTimeFormat(context).format(Date(at))),
            )
            views.setViewVisibility(R.id.widget_updated, if (at == 0L) View.GONE else View.VISIBLE)
            // Request code 0 with the same Intent yields one PendingIntent, which
            // FLAG_UPDATE_CURRENT refreshes on each render rather than stacking new ones.
            views.setOnClickPendingIntent(
                R.id.widget_root,
                PendingIntent.getActivity(
                    context, 0, Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            // Every id receives the same views, so all placed copies of the widget show the same
            // model.
            manager.updateAppWidget(ids, views)
        }
    }
}
