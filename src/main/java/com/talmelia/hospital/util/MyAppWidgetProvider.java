/*
 * Declares an app widget provider that passes every broadcast to AppWidgetProvider, whose default
 * callbacks do nothing.
 */
package com.talmelia.hospital.util;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class MyAppWidgetProvider extends AppWidgetProvider {
	@Override
	public void onReceive(Context context, Intent intent){
		super.onReceive(context, intent);
	}
}
