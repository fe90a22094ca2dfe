/*
 * Binds weather forecast entries into rows with a time label, weather icon, temperature badges,
 * precipitation and wind. The mode set in the constructor or by setMode picks the row layout: mode
 * 1 shows a clock time and one temperature, and any other mode shows a day label with a high and a
 * low. The rain and wind icons are built once from the context's theme and attached to every
 * holder, because the holder is an inner class that reads the adapter's fields. The adapter keeps
 * resources for formatting and icon lookup until clear drops it.
 */
package app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.WeatherBean;

import app.util2.ViewUtils;
import ads.DisplayUtils;

import java.util.ArrayList;

public class WeatherForecastAdapter extends SimpleRecyclerAdapter<WeatherBean, WeatherForecastAdapter.WeatherViewHolder> {
    private Resources resources;
    /**
     * Defaults to 0, which binds rows in the high/low day layout.
     */
    private int mode = 0;
    private VectorDrawableCompat rainIcon;
    private VectorDrawableCompat windIcon;

    public WeatherForecastAdapter(ArrayList<WeatherBean> items, int forecastMode, Context context) {
        super(items, context);
        this.mode = forecastMode;
        resources = context.getResources();
        Resources.Theme theme = context.getTheme();
        rainIcon = VectorDrawableCompat.create(resources, R.drawable.weather_summary_rain, theme);
        windIcon = VectorDrawableCompat.create(resources, R.drawable.weather_summary_wind, theme);
    }

    @Override
    public void clear() {
        // The superclass clear empties and drops the list and clears the context and listener
        // before resources is released.
        super.clear();
        resources = null;
    }

    public void clearItems() {
        if (items == null) return;
        // Empties the list in place, unlike clear, so the adapter stays usable with zero rows.
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public WeatherViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = ViewUtils.inflate(context, viewGroup, R.layout.weather_forecast_item_layout);
        return new WeatherViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WeatherViewHolder holder, int position) {
        WeatherBean bean = getItem(position);
        // The badge's background must be a GradientDrawable. Its fill colour is set directly to
        // the int returned for the temperature.
        GradientDrawable background = (GradientDrawable) holder.highTempView.getBackground();
        // mode 1: time of day with a single temperature
        if (mode == 1) {
            // %tR formats the time as 24-hour hours and minutes, for example 14:05.
            holder.timeView.setText(String.format("%tR", bean.time));
            background.setColor(bean.getTemperatureValue());
            holder.highTempView.setText(bean.getTemperature(resources));
            // INVISIBLE rather than GONE keeps the low badge's space in the row.
            ViewUtils.setVisibility(holder.lowTempView, View.INVISIBLE);
        } else {
            // Only the first row can read as today. A first entry dated today shows the today
            // string, while other entries show an abbreviated weekday such as Tue from %ta.
            if (position == 0 && DateUtils.isToday(bean.time.getTime())) {
                holder.timeView.setText(R.string.today);
            } else {
                holder.timeView.setText(String.format("%ta", bean.time));
            }

            background.setColor(bean.getHighValue());
            holder.highTempView.setText(bean.getHigh(resources));
            // Reuses the local variable for the low badge's own background.
            background = (GradientDrawable) holder.lowTempView.getBackground();
            background.setColor(bean.getLowValue());
            holder.lowTempView.setText(bean.getLow(resources));
            ViewUtils.setVisibility(holder.lowTempView, View.VISIBLE);
        }
        holder.iconView.setImageResource(DisplayUtils.weatherIconId(resources, bean.icon));
        // rain
        if (bean.precipChance == 0) {
            ViewUtils.setVisibility(holder.rainView, View.INVISIBLE);
        } else {
            holder.rainView.setText(bean.getPrecipText());
            ViewUtils.setVisibility(holder.rainView, View.VISIBLE);
        }
        // wind
        if (bean.windKph < 0) holder.windView.setText("--");
        else holder.windView.setText(bean.getWindSpeed(resources));
    }

    public void setMode(final int forecastMode, ArrayList<WeatherBean> items) {
        // The same mode returns early, ignoring the passed items and skipping any refresh.
        if (forecastMode == mode) return;
        mode = forecastMode;
        setItems(items);
    }

    class WeatherViewHolder extends RecyclerView.ViewHolder {
        TextView timeView;
        ImageView iconView;
        TextView highTempView;
        TextView lowTempView;
        TextView rainView;
        TextView windView;

        public WeatherViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.weather_item_time_id);
            iconView = itemView.findViewById(R.id.weather_item_weather_icon_id);
            highTempView = itemView.findViewById(R.id.weather_item_high_temp_id);
            lowTempView = itemView.findViewById(R.id.weather_item_low_temp_id);
            rainView = itemView.findViewById(R.id.weather_item_rain_id);
            windView = itemView.findViewById(R.id.weather_item_wind_id);
            rainView.setCompoundDrawablesWithIntrinsicBounds(null, rainIcon, null, null);
            windView.setCompoundDrawablesWithIntrinsicBounds(null, windIcon, null, null);
        }
    }
}
