/*
 * Lets the user enter a text for one home-screen widget instance and keeps it in private shared
 * preferences under a key built from the widget id, using static save, load and remove helpers
 * that other code can also call. onCreate reads the widget id from the launching intent, closes at
 * once when it is missing, and otherwise fills the field with the stored text. onClick stores the
 * edited text, refreshes that widget and reports success with the id.
 */
package com.galrilor.airindex.activity;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.galrilor.airindex.AirQualityWidget4x2;
import com.galrilor.airindex.R;

public class AppWidgetConfigureActivity extends AppCompatActivity  implements View.OnClickListener
{
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate finds the extra, and every preference key depends
     * on it.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private EditText textField;

    public static void saveWidgetText(Context context, int appWidgetId, String text)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.galrilor.airindex.AppWidget", Context.MODE_PRIVATE).edit();
        // Each widget gets its own key, so the text for widget id 7 is stored as "appwidget_7".
        editor.putString("appwidget_" + appWidgetId, text);
        editor.apply();
    }

    public static String loadWidgetText(Context context, int appWidgetId)
    {
        String text = context.getSharedPreferences("com.galrilor.airindex.AppWidget", Context.MODE_PRIVATE).getString("appwidget_" + appWidgetId, null);
        if (text != null)
            return text;
        // Used when nothing has been saved for this id.
        return "EXAMPLE";
    }

    public static void removeWidgetText(Context context, int appWidgetId)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.galrilor.airindex.AppWidget", Context.MODE_PRIVATE).edit();
        editor.remove("appwidget_" + appWidgetId);
        editor.apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before anything else so that leaving without pressing the button reports a cancel,
        // which tells the host not to place the widget.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.app_widget_configure);
        textField = (EditText)findViewById(R.id.appwidget_text);
        findViewById(R.id.add_button).setOnClickListener(this);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null)
            widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
            finish();
        else
            textField.setText(loadWidgetText(this, widgetId));
    }

    @Override
    public void onClick(View view)
    {
        String text = textField.getText().toString();
        saveWidgetText(this, widgetId, text);
        // The widget is redrawn here directly, so the new text shows as soon as the activity
        // finishes.
        new AirQualityWidget4x2().onUpdate(this, AppWidgetManager.getInstance(this), new int[]{widgetId});
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(Activity.RESULT_OK, resultValue);
        finish();
    }
}
