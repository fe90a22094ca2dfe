/*
 * Formats values for display: it converts temperature and distance units, maps a number to a
 * colour gradient, and resolves theme-aware weather drawables by name. aqiColor picks a band,
 * turns the value into a 0–1 position with inverseLerp, and blends each RGB channel with lerp.
 * weatherIconId reads the theme mode from App before resolving resources.
 */
package ads;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;

public class DisplayUtils {

    public static int toFahrenheit(int celsius) {

        // ceil rounds up rather than to nearest: 21 gives 69.8, returned as 70.
        return (int) Math.ceil(celsius * 1.8f + 32);
    }

    private static float inverseLerp(float from, float to, float value) {

        // Gives 0 at from and 1 at to. Callers must keep from and to distinct, or the division
        // yields infinity or NaN.
        return (value - from) / (to - from);
    }

    private static int lerp(float from, float to, float gradient) {

        return Math.round(from + (to - from) * gradient);
    }

    public static int kmToMiles(final int distance) {

       // Rounds to the nearest mile: 10 km gives 6.21, returned as 6.
       return Math.round(distance * 0.6213712f);
    }

    // map a value to a color interpolated between fixed stops; -1000 means no value
    public static int aqiColor(float aqi) {

        // color stops
        int elemental = 0xff4290e6;
        int severe = 0xffe03704;

        // error value, return none color
        if(aqi==-1000f) return 0;

        // Runs after the -1000 check, which also lies below -5. Only that exact value gets the
        // transparent 0.
        if(aqi<=-5f) return elemental;

        // Each band sets its bounds and end colours, then breaks out to the shared blend below. A
        // NaN fails every comparison and gets severe.
        int[] c1 = null; int[] c2 = null;
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;

        do {

            // At 5 the gradient is 1, giving the next band's start colour, so colours stay
            // continuous across band edges.
            if(aqi<=5) {
                min=-5f; max=5f;
                c1 = new int[] {Color.red(elemental),Color.green(elemental),Color.blue(elemental)};
                c2 = new int[] {Color.red(0x35a1a2),Color.green(0x35a1a2),Color.blue(0x35a1a2)};
                break;
            }

            if(aqi<=15f) {
                min=5f; max=15f;
                c1 = new int[] {Color.red(0x35a1a2),Color.green(0x35a1a2),Color.blue(0x35a1a2)};
                c2 = new int[] {Color.red(0x70b452),Color.green(0x70b452),Color.blue(0x70b452)};
                break;
            }

            if(aqi<=25f) {
                min=15f; max=25f;
                c1 = new int[] {Color.red(0x70b452),Color.green(0x70b452),Color.blue(0x70b452)};
                c2 = new int[] {Color.red(0x82ad3c),Color.green(0x82ad3c),Color.blue(0x82ad3c)};
                break;
            }

            if(aqi<=35f) {
                min=25f; max=35f;
                c1 = new int[] {Color.red(0x82ad3c),Color.green(0x82ad3c),Color.blue(0x82ad3c)};
                c2 = new int[] {Color.red(0xd07b00),Color.green(0xd07b00),Color.blue(0xd07b00)};
                break;
            }

            if(aqi<=45f) {
                min=35f; max=45f;
                c1 = new int[] {Color.red(0xd07b00),Color.green(0xd07b00),Color.blue(0xd07b00)};
                c2 = new int[] {Color.red(0xe03704),Color.green(0xe03704),Color.blue(0xe03704)};
                break;
            }

            // above the last stop
            return severe;

        } while (false);

        // gradient
        final float gradient = inverseLerp(min, max, aqi);
        // Example: 10 sits halfway through the 5–15 band, so red blends 53 to 112 and gives 83.
        final int r = lerp(c1[0], c2[0], gradient);
        final int g = lerp(c1[1], c2[1], gradient);
        final int b = lerp(c1[2], c2[2], gradient);

        return Color.rgb(r,g,b);
    }

    /**
     * Resolves drawables by name (weather_<weather>, plus _light in light theme) in package
     * com.galrilor.airindex. A renamed drawable falls back to the unknown icon rather than
     * failing.
     */
    public static int weatherIconId(final Resources res, final String weather) {
        App app = App.Companion.getInstance();
        // Only mode 1 forces light. Mode 6 defers to the configuration, where a null res means
        // dark; any other mode also selects dark.
        int mode = app.getThemeMode();
        final boolean isLightMode;
        if (mode == 6) {
            // follow the system night mode
            isLightMode = res != null && (res.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO;
        } else {
            isLightMode = mode == 1;
        }
        final int defaultId;
        if (isLightMode) {
            defaultId = R.drawable.weather_unknown_light;
        } else {
            defaultId = R.drawable.weather_unknown;
        }
        if(TextUtils.isEmpty(weather) || res==null) return defaultId;
        String key;
        if (isLightMode) {
            key = String.format("weather_%s_light", weather);
        } else {
            key = String.format("weather_%s", weather);
        }
        // getIdentifier returns 0 when no drawable has that name, which triggers the fallback
        // below.
        int id = res.getIdentifier(key, "drawable", "com.galrilor.airindex");
        if(id!=0) return id;

        // The fallback removes the first nt_ anywhere in the name: nt_rain looks up weather_rain.
        if (isLightMode) {
            key = String.format("weather_%s_light", weather.replaceFirst("nt_", ""));
        } else {
            key = String.format("weather_%s", weather.replaceFirst("nt_", ""));
        }
        id = res.getIdentifier(key, "drawable", "com.galrilor.airindex");

        return (id!=0)?id:defaultId;
    }
}
