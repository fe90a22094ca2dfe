/*
 * Static helpers that turn the app's language tag, filter values, PM2.5 and index readings, and
 * speed and mode codes into language codes, strings, colors and resource ids. They also check
 * device names and give the cache file path. String lookups use the App singleton's resources and
 * language tag.
 */
package com.galrilor.airindex.philips;

import android.app.Application;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.InfoCard;

import app.util2.FileUtils;

import java.io.File;
import java.util.Locale;

public class FennoBexUtils {
    public static String getAppLanguage() {
        String value = App.Companion.getInstance().getLanguageTag();
        // Only "zh-Hans" is kept; every other tag, "zh-Hant" included, yields "en".
        return ("zh-Hans".equals(value))? "zh-Hans":"en";
    }

    /** 获取App能支持的语言 */
    public static String getSupportedLanguage() {
        String languageTag = App.Companion.getInstance().getLanguageTag();
        // Locale.JAPAN and Locale.KOREA give "ja" and "ko", so four tags pass through unchanged
        // and all others fall back to "en".
        if ("zh-Hans".equals(languageTag)
                || "zh-Hant".equals(languageTag)
                || Locale.JAPAN.getLanguage().equals(languageTag)
                || Locale.KOREA.getLanguage().equals(languageTag)) {
            return languageTag;
        }
        return "en";
    }

    /** 获取语言编码 */
    public static String  getLanguageCode(){
        String languageTag = App.Companion.getInstance().getLanguageTag();
        // A narrower set than getSupportedLanguage: only "zh-Hans" and "ko" pass through.
        if ("zh-Hans".equals(languageTag) || Locale.KOREA.getLanguage().equals(languageTag)) {
            return languageTag;
        }
        return "en";
    }

    public static String getFilterText(int num) {
        // num is on a 0 to 350 scale. 350 or more shows the change-now text; below that, integer
        // division turns it into a percentage. For example, 175 gives 17500/350 = 50, and 349
        // gives 99.
        if (350 <= num) {
            return App.Companion.getInstance().getString(R.string.FennoBex_ChangeFilterNow);
        }
        num = (num*100)/350;
        return App.Companion.getInstance().getString(R.string.FennoBex_FilterPercent, num);
    }

    /**
     * 转换为滤网的值
     * */
    public static String getFilterStatusText(int filterPercent) {
        // Only exactly 100 shows the change-now text. Other values, including any above 100, are
        // shown as a percentage.
        if (100 == filterPercent) {
            return App.Companion.getInstance().getString(R.string.FennoBex_ChangeFilterNow);
        }
        return App.Companion.getInstance().getString(R.string.FennoBex_FilterPercent, filterPercent);
    }

    public static final File getDataFile(){
        return new File(FileUtils.getCacheDirectory(), "FennoBex.bin");
    }

    /** 填充等级数据 */
    public static InfoCard fillPurifierInfo(int pm25, int level, InfoCard card){
        Application app = App.Companion.getInstance();
        // A null card gets a new one with the purifier kind, icon and title. Otherwise the given
        // card is updated in place and returned.
        if(card == null){
            card = new InfoCard();
            card.kind = "purifier";
            card.iconRes = R.drawable.purifier;
            card.title = app.getString(R.string.purifier);
        }
        card.value = level;
        // The level text depends only on pm25, with 100 as the first high reading. level is stored
        // as the card's value.
        if(pm25 < 100){
            card.level = "low";
            card.description = app.getString(R.string.jaguar_advice_purifier_1);
        }else {
            card.level = "high";
            card.description = app.getString(R.string.comfort_advice_purifier_2);
        }
        return card;
    }
    /**
     * 判断是否是 GoPure开头的设备
     * */
    public static boolean isFennoBex(String name){
        // Prefix match. isFennoBexModel below accepts only the exact names createProductByName
        // handles.
        return null==name? false: name.startsWith("FennoBex");
    }

    /**
     * 是否是支持的GoPure型号
     * */
    public static boolean isFennoBexModel(String name) {
        if(name == null) return false;
        return
                "FennoBex".equals(name)  || "FennoBex7101".equals(name)
                || "FennoBex9101".equals(name) || "FennoBex9111".equals(name)
                || "FennoBexPro".equals(name) || "FennoBex9311".equals(name)
                || "FennoBexS7601".equals(name) || "FennoBexS7611".equals(name);
    }

    public static int pm25Color(int readingValue){
        // Bounds are exclusive: 316 and up gets the first color, 246 to 315 the second, and 245
        // and below the third.
        if( readingValue > 315 ){ // dangerous
            return 0xFFE02D49;
        }else if(readingValue > 245){ //dirty
            return 0xFFEDB63F;
        }else{// clean
            return 0xFF31CD31;
        }
    }

    public static int getIndexColor(int index){
        // 91 and up, 71 to 90, and everything else use the same three colors as pm25Color.
        if(index > 90){
            return 0xFFE02D49;
        }else if(index > 70){
            return 0xFFEDB63F;
        }else{
            return 0xFF31CD31;
        }
    }

    public static int getSpeedStringRes(int speedCode){
        // Codes other than 1, 4 and 5 also map to the auto string.
        if(5 == speedCode){
            return R.string.FennoBex_SpeedAuto;
        }else if(4 == speedCode){
            return R.string.FennoBex_SpeedTurbo;
        }else if(1 == speedCode){
            return R.string.FennoBex_SpeedSilent;
        }
        return R.string.FennoBex_SpeedAuto;
    }

    public static int getModeStringRes(int modeCode){
        // Any code other than 2 to 5 maps to Philips_Mode.
        if(2 == modeCode){
            return R.string.FennoBex_Schedule;
        }else if(3 == modeCode){
            return R.string.PreferredIndex_pollution;
        }else if(5 == modeCode){
            return R.string.PreferredIndex_allergy;
        }else if(4 == modeCode){
            return R.string.FennoBex_NewCar;
        }
        return R.string.Philips_Mode;
    }
}
