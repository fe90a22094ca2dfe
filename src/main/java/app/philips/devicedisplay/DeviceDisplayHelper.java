/*
 * Turns raw purifier readings and model strings into display values: string and drawable resource
 * ids, packed colour ints, formatted labels, and filled advice or filter status objects. Every
 * method is static and there are no fields, so nothing is shared between calls. Readings are
 * sorted into bands by chained comparisons, and several banded methods reuse the same four colour
 * constants, so a band on one gauge gets the same colour as the matching band on another. The
 * model predicates test prefixes and suffixes of model strings, and DeviceHandlerFactory uses them
 * to choose a handler class, so changing one can send a device to a different handler.
 */
package app.philips.devicedisplay;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Color;

import io.bravotia.philips.appliance.R;
import io.bravotia.philips.model.AdviceCard;
import io.bravotia.philips.model.FilterStatus;

import java.util.ArrayList;

public class DeviceDisplayHelper {

    /**
     * Standard linear conversion, e.g. 25 °C gives 45 + 32 = 77 °F.
     */
    public static float celsiusToFahrenheit(float celsius) {
        return ((9f / 5f) * celsius) + 32;
    }

    public static int getAirLevelTextRes(int value) {
        return value < 2 ? R.string.philips_air_good : value == 2 ? R.string.philips_air_fair : value == 3 ? R.string.philips_air_poor : value == 0 ? R.string.not_applicable : R.string.philips_air_very_poor;
    }

    /**
     * Bands are below 4, 4 to 6, 7 to 9 and 10 or more, the same cut points as getAqiColor and
     * fillPurifierAdvice, so label, colour and advice stay in step.
     */
    public static int getAirQualityLabelRes(int value) {
                return value < 4 ? R.string.philips_air_good : value < 7 ? R.string.philips_air_fair : value < 10 ? R.string.philips_air_poor : value == 0 ? R.string.not_applicable : R.string.philips_air_very_poor;
    }

    /**
     * Same banding as getAirLevelTextRes on the small level scale: 2 is fair, 3 is poor, and
     * anything above 3 is very poor.
     */
    public static int getAirLevelLabelRes(int value) {
        return value < 2 ? R.string.philips_air_good : value == 2 ? R.string.philips_air_fair : value == 3 ? R.string.philips_air_poor : value == 0 ? R.string.not_applicable : R.string.philips_air_very_poor;
    }

    /**
     * Upper bounds are inclusive: up to 14, 15 to 23, 24 to 35, then everything above.
     * getIndoorAqiColor uses the same first three cut points but splits off one more band at 95.
     */
    public static int getIndoorAqiTipRes(int value) {
        return value <= 14 ? R.string.indoor_aqi_good_tip1 : value <= 23 ? R.string.indoor_aqi_moderate_tip1 :
                value <= 35 ? R.string.indoor_aqi_unhealthy_tip1 : R.string.indoor_aqi_very_unhealthy_tip1;
    }

    public static int getPercentUnitRes(int value) {
        return R.string.unit_percent_text;
    }

    public static int getTemperatureUnitRes(boolean usesCelsius) {
        return usesCelsius ? R.string.unit_celsius_text : R.string.unit_fahrenheit_text;
    }

    /**
     * Exact, case-sensitive match, so "zh_ch" or any other value, including null, gets the English
     * name.
     */
    public static int getLanguageNameRes(String locale) {
        if ("ZH_CH".equals(locale)) return R.string.Language_Chinese_Simplified;
        return R.string.Language_English;
    }

    /**
     * Linear blend of one colour channel, rounded to the nearest int; fraction 0 gives start and 1
     * gives end, e.g. start 100, end 200, fraction 0.25 gives 125.
     */
    private static int interpolateChannel(float start, float end, float fraction) {
        return Math.round(((end - start) * fraction) + start);
    }

    /**
     * Position of value inside [lower, upper] as 0..1. Every caller passes a fixed 10-degree
     * range, so the divisor is never zero.
     */
    private static float computeFraction(float lower, float upper, float value) {
        return (value - lower) / (upper - lower);
    }


    /**
     * The first three cut points match getIndoorAqiTipRes; values from 36 to 95 get a fourth
     * constant and anything above 95 the last one.
     */
    public static int getIndoorAqiColor(int value) {
        return value <= 14 ? -15482398 : value <= 23 ? -6277712 : value <= 35 ? -3194494 : value <= 95 ? -2411716 : -5892575;
    }

    public static int getVocLevelColor(int value) {
        // Uses the same four constants as getAqiColor, getCo2Color and getPm25Color, in the order:
        // below 2, exactly 2, exactly 3, above 3.
        return value < 2 ? -16742205 : value == 2 ? -6736948 : value == 3 ? -5694077 : value == 0 ? 0 : -3334357;
    }

    /**
     * Same bands as getAirQualityLabelRes: below 4, 4 to 6, 7 to 9, then 10 and above.
     */
    public static int getAqiColor(int value) {
        return value < 4 ? -16742205 : value < 7 ? -6736948 : value < 10 ? -5694077 : value == 0 ?
                0 : -3334357;
    }

    /**
     * Both out-of-range sides share one colour, and 40 through 60 inclusive get the other, e.g. 39
     * and 61 match each other while 50 differs.
     */
    public static int getHumidityColor(int percent) {
        return percent < 40 ? -3334357 : percent > 60 ? -3334357 : -16742205;
    }

    /**
     * The strict bounds make 800, 1200 and 1400 ppm the last values of the first three bands, e.g.
     * 1000 ppm gets the second constant.
     */
    public static int getCo2Color(int ppm) {
        return ppm < 801 ? -16742205 : ppm < 1201 ? -6736948 : ppm < 1401 ? -5694077 : -3334357;
    }

    /**
     * 12, 35 and 55 are the last values of the first three bands, e.g. 40 gets the third constant.
     */
    public static int getPm25Color(int ugm3) {
        return ugm3 < 13 ? -16742205 : ugm3 < 36 ? -6736948 : ugm3 < 56 ? -5694077 : -3334357;
    }

    // Blends linearly between fixed colours in 10-degree steps from -5 to 45 degrees.
    public static int getTemperatureColor(float celsius) {
        // An input of exactly -1000 returns 0 before any range check, so it never falls into the
        // coldest band.
        if (celsius == -1000f) return 0;
        // Everything at or below -5 gets one fixed colour with no blending.
        if (celsius <= -5f) return -12415002;
        if (celsius <= 5f) {
            // Example: 0 °C gives t = (0 - -5) / 10 = 0.5, so each channel lands halfway between
            // the two anchors. The end anchor of each band is the start anchor of the next, so the
            // colour is continuous at 5, 15, 25 and 35.
            float t = computeFraction(-5f, 5f, celsius);
            return Color.rgb(
                    interpolateChannel(Color.red(4362214), Color.red(3514786), t),
                    interpolateChannel(Color.green(4362214), Color.green(3514786), t),
                    interpolateChannel(Color.blue(4362214), Color.blue(3514786), t)
            );
        }
        if (celsius <= 15f) {
            float t = computeFraction(5f, 15f, celsius);
            return Color.rgb(
                    interpolateChannel(Color.red(3514786), Color.red(7386194), t),
                    interpolateChannel(Color.green(3514786), Color.green(7386194), t),
                    interpolateChannel(Color.blue(3514786), Color.blue(7386194), t)
            );
        }
        if (celsius <= 25f) {
            float t = computeFraction(15f, 25f, celsius);
            return Color.rgb(
                    interpolateChannel(Color.red(7386194), Color.red(8564028), t),
                    interpolateChannel(Color.green(7386194), Color.green(8564028), t),
                    interpolateChannel(Color.blue(7386194), Color.blue(8564028), t)
            );
        }
        if (celsius <= 35f) {
            float t = computeFraction(25f, 35f, celsius);
            return Color.rgb(
                    interpolateChannel(Color.red(8564028), Color.red(13662976), t),
                    interpolateChannel(Color.green(8564028), Color.green(13662976), t),
                    interpolateChannel(Color.blue(8564028), Color.blue(13662976), t)
            );
        }
        if (celsius <= 45f) {
            float t = computeFraction(35f, 45f, celsius);
            return Color.rgb(
                    interpolateChannel(Color.red(13662976), Color.red(14694148), t),
                    interpolateChannel(Color.green(13662976), Color.green(14694148), t),
                    interpolateChannel(Color.blue(13662976), Color.blue(14694148), t)
            );
        }
        // Above 45 a fixed colour is returned without blending.
        return -2083068;
    }


    /**
     * A null value gives null; "1" is on and "c" is panel-not-closed; any other string, including
     * an empty one, reads as off.
     */
    public static String getOnOffText(String value, Resources res) {
        if (value == null) return null;
        if ("1".equals(value)) return res.getString(R.string.on_text);
        if ("c".equals(value)) return res.getString(R.string.front_panel_not_closed);
        return res.getString(R.string.off_text);
    }

    /**
     * A null mode gives 0, meaning no drawable; an unrecognised code falls back to the same icon
     * as "AG", and "S" and "N" share one icon.
     */
    public static int getModeIconRes(String mode) {
        if (mode == null) return 0;
        if ("P".equals(mode)) return R.drawable.philipsmodegeneral;
        if ("A".equals(mode)) return R.drawable.philipsmodeallergen;
        if ("T".equals(mode)) return R.drawable.philipsfanturbo;
        if ("AG".equals(mode)) return R.drawable.philipsauto;
        if ("B".equals(mode)) return R.drawable.philipsmodebacteria;
        if ("F".equals(mode)) return R.drawable.philipsformaldehyde;
        if ("S".equals(mode) || "N".equals(mode)) return R.drawable.philipsfansleep;
        if ("AS".equals(mode)) return R.drawable.philipsnightmode;
        if ("GT".equals(mode)) return R.drawable.philipsmodegentle;
        return R.drawable.philipsauto;
    }

    /**
     * Only "P" and "PH" are translated; any other code is returned unchanged as its own label.
     */
    public static String getFunctionLabel(String code, Resources res) {
        if (code == null) return null;
        if ("P".equals(code)) return res.getString(R.string.Philips_FunctionP);
        if ("PH".equals(code)) return res.getString(R.string.Philips_FunctionPH);
        return code;
    }

    /**
     * Prefix match, so AS3501, AS3502 and any longer code starting with AS350 all qualify, unlike
     * isAs350Model, which needs an exact code.
     */
    public static boolean isAirVibeModel(String model) {
        if (model == null) return false;
        return model.startsWith("AS350");
    }

    /**
     * Case-insensitive, so "cn" matches as well.
     */
    public static boolean isChinaRegion(String regionCode) {
        if (regionCode == null) return false;
        return "CN".equalsIgnoreCase(regionCode);
    }

    /**
     * The India suffixes are checked first, so a model that also passes isPollutionVariant still
     * gets the India key. Anything else, including null, falls back to the allergen key.
     */
    public static String getIaqlKey(String model) {
        if (isIndiaModel(model)) return "iaql_india";
        if (isPollutionVariant(model)) return "iaql_pollution";
        return "iaql_allergen";
    }

    /**
     * AirVibe models map four sensor keys to their own names. Other models pick a pm25 name in the
     * same region order as getIaqlKey, reuse the AirVibe humidity name for rh and take the
     * microcube name for tvoc. In both branches an unknown key is returned unchanged.
     */
    public static String getAirVibeSensorName(String model, String sensorKey) {
        if (isAirVibeModel(model)) {
            if ("pm25".equals(sensorKey)) return "AirVibe_pm25";
            if ("co2".equals(sensorKey)) return "AirVibe_co2";
            if ("temp".equals(sensorKey)) return "AirVibe_temperature";
            if ("rh".equals(sensorKey)) return "AirVibe_humidity";
            return sensorKey;
        }
        if ("pm25".equals(sensorKey)) return isIndiaModel(model) ? "philips_pm25_india" : isPollutionVariant(model) ? "philips_pm25_pollution" : "philips_pm25_allergen";
        if ("rh".equals(sensorKey)) return "AirVibe_humidity";
        if ("tvoc".equals(sensorKey)) return "microcube_tvoc";
        return sensorKey;
    }

    /**
     * Also accepts the FC8932 prefix.
     */
    public static boolean isFc88Model(String model) {
        if (model == null) return false;
        return model.startsWith("FC8932") || model.startsWith("FC88");
    }

    public static boolean isFc87Model(String model) {
        if (model == null) return false;
        return model.startsWith("FC87");
    }

    /**
     * These model predicates are prefix tests that return false on null. DeviceHandlerFactory
     * calls them in a fixed order, and prefixes overlap (AC66 covers AC6675, AC56 covers AC5665),
     * so the more specific test must run first there.
     */
    public static boolean isAc86Model(String model) {
        if (model == null) return false;
        return model.startsWith("AC86") || "AC8685".equals(model) || "AC8988".equals(model);
    }

    public static boolean isAc27Model(String model) {
        if (model == null) return false;
        return model.startsWith("AC27") || "AC2729".equals(model);
    }

    public static boolean isAc45Model(String model) {
        if (model == null) return false;
        return model.startsWith("AC45") || "AC4558".equals(model);
    }

    public static boolean isAc28Model(String model) {
        if (model == null) return false;
        return model.startsWith("AC28") || "AC2889".equals(model);
    }

    public static boolean isAc12Model(String model) {
        if (model == null) return false;
        return model.startsWith("AC12") || "AC1214".equals(model);
    }

    public static boolean isAc32Model(String model) {
        if (model == null) return false;
        return model.startsWith("AC32") || "AC3259".equals(model);
    }

    public static boolean isAc56Model(String model) {
        if (model == null) return false;
        return model.startsWith("AC56") || "AC5660".equals(model);
    }

    /**
     * Matches when the sub-model is exactly "AC5665/00" or the model is exactly "AC5665"; a null
     * model returns false even if the sub-model matches.
     */
    public static boolean isAc5665Model(String model, String subModel) {
        if (model == null) return false;
        return "AC5665/00".equals(subModel) || "AC5665".equals(model);
    }

    public static boolean isAc3829Model(String model) {
        if (model == null) return false;
        return "AC3829".equals(model) || model.startsWith("AC3829");
    }

    /**
     * Exact match only; it accepts null because equals is called on the literal.
     */
    public static boolean isAc6675Model(String model) {
        return "AC6675".equals(model);
    }

    public static boolean isAc66Model(String model) {
        if (model == null) return false;
        return model.startsWith("AC66") || "AC6679".equals(model) || "AC6918".equals(model);
    }

    /**
     * Only the two exact codes AC4373 and AC4375 match; a model of just "AC4370" does not.
     */
    public static boolean isAc4370Model(String model) {
        if (model == null) return false;
        return "AC4373".equals(model) || "AC4375".equals(model);
    }

    /**
     * Case-sensitive prefix, so "MS2" does not match.
     */
    public static boolean isMs2Model(String model) {
        if (model == null) return false;
        return model.startsWith("Ms2");
    }

    public static boolean isMs4Model(String model) {
        if (model == null) return false;
        return model.startsWith("Ms4");
    }

    public static boolean isMs3Model(String model) {
        if (model == null) return false;
        return model.startsWith("Ms3");
    }

    /**
     * Covers Ms3 and Ms4 only; Ms2 has its own predicate and its own handler in the factory.
     */
    public static boolean isMsDevice(String model) {
        return isMs4Model(model) || isMs3Model(model);
    }

    /**
     * Tests the suffix after the slash, e.g. "AC1214/60" is an India model and "AC1214/61" is not.
     */
    public static boolean isIndiaModel(String model) {
        if (model == null) return false;
        return model.endsWith("/60") || model.endsWith("/63") || model.endsWith("/64")
                || model.endsWith("/65");
    }

    /**
     * Accepts "/0" anywhere in the string or one of the listed two-digit suffixes, e.g.
     * "AC2889/20" passes and "AC2889/10" does not.
     */
    public static boolean isPollutionVariant(String model) {
        return model != null
                && !"AC5655/00".endsWith(model)
                && !"AC5665/00".endsWith(model)
                && !"AC6675/00".endsWith(model)
                && !"AC8685/00".endsWith(model)
                && (model.contains("/0") || model.endsWith("/20") || model.endsWith("/23")
                || model.endsWith("/24") || model.endsWith("/25") || model.endsWith("/90")
                || model.endsWith("/94"));
    }

    /**
     * "/0" anywhere or one of the listed suffixes; "/30" and "/51" count here even though
     * isPollutionVariant rejects them.
     */
    public static boolean isMarketVariant(String model) {
        if (model == null) return false;
        return hasSlashZeroSuffix(model) || model.endsWith("/20") || model.endsWith("/25")
                || model.endsWith("/30") || model.endsWith("/31") || model.endsWith("/50")
                || model.endsWith("/51") || model.endsWith("/63") || model.endsWith("/65")
                || model.endsWith("/90");
    }

    /**
     * Exact codes only, unlike the prefix test in isAirVibeModel.
     */
    public static boolean isAs350Model(String model) {
        return isAs3501Model(model) || isAs3502Model(model);
    }

    public static boolean isAs3501Model(String model) {
        if (model == null) return false;
        return "AS3501".equals(model);
    }

    public static boolean isAs3502Model(String model) {
        if (model == null) return false;
        return "AS3502".equals(model);
    }

    /**
     * Substring test, so "/0" anywhere counts, e.g. "AC3259/01".
     */
    public static boolean hasSlashZeroSuffix(String value) {
        if (value == null) return false;
        return value.contains("/0");
    }

    /**
     * 40, 50, 60 and 70 get named strings, with 70 using the max label; any other value prints as
     * the number plus a percent sign, e.g. 45 gives "45%".
     */
    public static String getHumidityLabel(int value, Resources res) {
        return value != 40 ? value != 50 ? value != 60 ? value != 70 ? value + "%" :
                res.getString(R.string.Philips_HumidityMax) : res.getString(R.string.Philips_Humidity60) :
                res.getString(R.string.Philips_Humidity50) :
                res.getString(R.string.Philips_Humidity40);
    }

    /**
     * Both 0 and 255 show "--"; any other value is prefixed with L, e.g. 3 gives "L3".
     */
    public static String formatLevelOrDash(int value) {
        return value != 0 && value != 255 ? "L" + value : "--";
    }

    /**
     * A null card is created with kind, icon and title set once. Every call overwrites level,
     * colour and description, so a passed-in card keeps its own title and icon. The bands match
     * getAirQualityLabelRes, e.g. 5 gives "moderate".
     */
    public static AdviceCard fillPurifierAdvice(int pm25, AdviceCard card, Resources res) {
        if (card == null) {
            card = new AdviceCard();
            card.kind = "purifier";
            card.iconRes = R.drawable.purifier;
            card.title = res.getString(R.string.Philips_Advice_Purifier);
        }
        if (pm25 < 4) {
            card.level = "good";
            card.color = res.getColor(R.color.philips_comfort_color0);
            card.description = res.getString(R.string.comfort_advice_purifier_1);
        } else if (pm25 < 7) {
            card.level = "moderate";
            card.color = res.getColor(R.color.philips_comfort_color1);
            card.description = res.getString(R.string.comfort_advice_purifier_2);
        } else if (pm25 < 10) {
            // Shares its description string with the moderate band; only level and colour tell the
            // two apart.
            card.level = "unhealthy";
            card.color = res.getColor(R.color.philips_comfort_color2);
            card.description = res.getString(R.string.comfort_advice_purifier_2);
        } else {
            card.level = "very-unhealthy";
            card.color = res.getColor(R.color.philips_comfort_color3);
            card.description = res.getString(R.string.comfort_advice_purifier_3);
        }
        return card;
    }

    /**
     * At exactly 40 this gives Humidity.0 because the low test is inclusive. Colour is set only
     * when a new card is made, so a passed-in card keeps whatever colour it had.
     */
    public static AdviceCard fillHumidityAdvice(float humidity, AdviceCard card, Resources res) {
        if (card == null) {
            card = new AdviceCard();
            card.iconRes = R.drawable.hint_humidity;
            card.kind = "airvibe";
            card.title = res.getString(R.string.humidity);
            card.color = -16742205;
        }
        if (humidity <= 40.0f) {
            card.level = "Humidity.0";
            card.description = res.getString(R.string.Philips_AirVibeAdvice_Title_Humidity_0);
        } else if (humidity > 60.0f) {
            card.level = "Humidity.2";
            card.description = res.getString(R.string.Philips_AirVibeAdvice_Title_Humidity_2);
        } else {
            card.level = "Humidity.1";
            card.description = res.getString(R.string.Philips_AirVibeAdvice_Title_Humidity_1);
        }
        return card;
    }

    /**
     * Unlike fillHumidityAdvice, the low test is strict, so 40.0 gives Humidity.1, and colour is
     * reset on every call with the same constants as getHumidityColor.
     */
    public static AdviceCard fillHumidityStatus(float humidity, AdviceCard card, Resources res) {
        if (card == null) {
            card = new AdviceCard();
            card.iconRes = R.drawable.hint_humidity;
            card.kind = "airvibe";
            card.title = res.getString(R.string.humidity);
        }
        if (humidity < 40.0f) {
            card.level = "Humidity.0";
            card.color = -3334357;
            card.description = res.getString(R.string.Philips_AirVibeAdvice_Title_Humidity_0);
        } else if (humidity > 60.0f) {
            card.level = "Humidity.2";
            card.color = -3334357;
            card.description = res.getString(R.string.Philips_AirVibeAdvice_Title_Humidity_2);
        } else {
            card.level = "Humidity.1";
            card.color = -16742205;
            card.description = res.getString(R.string.Philips_AirVibeAdvice_Title_Humidity_1);
        }
        return card;
    }

    public static int getLevelColor(int value, ArrayList<Float> thresholds) {
        // 0 and 65535 return 0 before the thresholds are read. Example with thresholds [0, 50,
        // 100, 150]: 75 gives index 2 and the second constant, and 200 gives index 4 and the
        // default.
        if (value == 0 || value == 65535) return 0;

        switch (findLevelIndex(value, thresholds)) {
            case 1:
                return -16742205;
            case 2:
                return -6736948;
            case 3:
                return -5694077;
            default:
                return -3334357;
        }
    }

    // Index of the first threshold (from the second one on) that the value does not exceed.
    private static int findLevelIndex(int value, ArrayList<Float> thresholds) {
        // Starts at 1, so element 0 is never compared and only acts as the lower edge. A list with
        // one entry or none returns 1, and a value above every threshold returns the list size.
        int i = 1;
        for (int n = thresholds.size(); i < n; i++) {
            if (value <= thresholds.get(i)) return i;
        }
        return i;
    }

    // True when every bit of either status mask is set.
    public static boolean isStatusBitSet(int statusCode) {
        // Example: 0x800F passes both masks, while 0x8009 passes neither because it lacks bit 0x4.
        int masked = statusCode & 0x800D;
        return masked == 0x800D || (statusCode & 0x800E) == 0x800E;
    }

    /**
     * Null and anything Integer.parseInt rejects (blank, decimal or out-of-int-range text) give 0,
     * so a caller cannot tell "0" from bad input.
     */
    public static int parseIntOrZero(String value) {
        if (value == null) return 0;
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            e.getStackTrace();
            return 0;
        }
    }

    public static String formatValueOrDash(int value) {
        // 0 and 65535 show "--"; String.format uses the default locale, so the digits follow that
        // locale.
        return value != 0 && value != 65535 ? String.format("%d", value) : "--";
    }

    public static int getFilterLifeHours(String filterCode) {
        // Null, "none" and unknown codes all give 0, and several codes share a value, e.g. A3 and
        // C7 both give 4800.
        if (filterCode != null && !"none".equals(filterCode)) {
            if ("A3".equals(filterCode) || "C7".equals(filterCode)) return 4800;
            if ("A1".equals(filterCode)) return 1800;
            if ("A2".equals(filterCode) || "C6".equals(filterCode)) return 3000;
            if ("A4".equals(filterCode) || "C8".equals(filterCode)) return 7200;
            if ("A5".equals(filterCode) || "C9".equals(filterCode)) return 10200;
            if ("A6".equals(filterCode) || "A7".equals(filterCode) || "A8".equals(filterCode) || "A9".equals(filterCode)) return 8760;
            if ("C1".equals(filterCode)) return 300;
            if ("C2".equals(filterCode)) return 600;
            if ("C3".equals(filterCode)) return 996;
            if ("C4".equals(filterCode)) return 1500;
            if ("C5".equals(filterCode)) return 2100;
        }
        return 0;
    }

    @SuppressLint("StringFormatInvalid")
    public static void applyFilterCleanStatus(int filterType, int usageHours, FilterStatus status, Resources res) {
        // Clean-now applies when every bit of 0xC1 (193) or every bit of 0xC001 (49153) is set in
        // filterType, e.g. 0xC003 passes the second test; otherwise the text is formatted with
        // usageHours.
        if ((filterType & 0xC1) == 193 || (filterType & 0xC001) == 49153) {
            status.color = -3334357;
            status.text = res.getString(R.string.Filter_CleanNow);
        } else {
            status.color = -16742205;
            status.text = res.getString(R.string.Filter_CleanHours, usageHours);
        }
    }

    @SuppressLint("StringFormatInvalid")
    public static void applyFilterReplaceStatus(int filterType, int remainingHours, FilterStatus status, Resources res) {
        // The text is chosen from remainingHours, but the last message and the colour read
        // status.remaining, so the caller must set that field first. Example: 15 gives
        // replace-now, 16 gives in-one-day, and 80 gives floor(80 / 16) = 5 in the days message.
        if (remainingHours < 16) {
            status.text = res.getString(R.string.Philips_FilterReplaceNow);
        } else if (remainingHours < 32) {
            status.text = res.getString(R.string.Philips_FilterReplaceInOneDay);
        } else if (remainingHours < 112) {
            status.text = res.getString(R.string.Philips_FilterReplaceInDays, (int) Math.floor(remainingHours / 16.0d));
        } else {
            status.text = res.getString(R.string.Philips_FilterRemaining, (int) Math.ceil(status.remaining));
        }

        // Colour thresholds are 16, 9 and 4 on status.remaining, e.g. 10 gets the second constant
        // and 3 the last.
        if (status.remaining >= 16.0f) {
            status.color = -16742205;
        } else if (status.remaining >= 9.0f) {
            status.color = -6736948;
        } else if (status.remaining >= 4.0f) {
            status.color = -5694077;
        } else {
            status.color = -3334357;
        }
    }

    // Maps the value onto 0..1, giving each threshold band an equal share of the scale.
    public static float computeLevelFraction(ArrayList<Float> thresholds, float value) {
        float span;
        // A null or empty list gives 1, and so does any value at or above the last threshold.
        if (thresholds == null || thresholds.isEmpty()) return 1.0F;

        int lastIndex = thresholds.size() - 1;
        float maxThreshold = thresholds.get(lastIndex);
        if (maxThreshold <= value) return 1.0F;

        int index = 0;
        float previous = 0.0F;

        for (Float threshold : thresholds) {
            if (value < threshold) {
                // Example: thresholds [0, 10, 20, 40] and value 15 stop at threshold 20 with index
                // 2 and previous 10; step = 40 / 3, span = 10, so ((5 * 4/3) + 40/3) / 40 = 20 /
                // 40 = 0.5, halfway through the second of three equal bands.
                float step = maxThreshold / lastIndex;
                span = index != 0 ? (threshold - previous) : 1;
                return ((value - previous) * (step / span) + step * (index - 1)) / maxThreshold;
            }

            previous = threshold;
            index++;
        }

        // Reached only when no threshold exceeds the value even though the last one did not cover
        // it, e.g. a NaN value.
        return 0.0F;
    }
}
