/*
 * Language choice with a display name, an English name, a language code and a country code, built
 * either from arguments or from JSON.
 */
package com.galrilor.airindex.bean;

import org.json.JSONObject;

public class LanguageBean {
	public String langName;// "中文"
	public String langNameEn;
	public String langCode;// en
	public String countryCode;// US

	public LanguageBean(String name, String langCode, String countryCode) {
		this.langName = name;
		this.langCode = langCode;
		this.countryCode = countryCode;
	}

	/**
	 * For example, en and US give "en-US".
	 */
	public String getLocaleTag() {
		return String.format("%s-%s", langCode, countryCode);
	}

	/**
	 * Only langCode and countryCode count, so two entries with different names but the same codes
	 * are equal. hashCode uses the same two fields to stay consistent.
	 */
	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(obj == null || LanguageBean.class != obj.getClass()) return false;

		LanguageBean that = (LanguageBean) obj;

		if(langCode != null ? !langCode.equals(that.langCode) : that.langCode != null) return false;
		return countryCode != null ? countryCode.equals(that.countryCode) : that.countryCode == null;
	}

	@Override
	public int hashCode() {
		int result = langCode != null ? langCode.hashCode() : 0;
		result = 31 * result + (countryCode != null ? countryCode.hashCode() : 0);
		return result;
	}

	/**
	 * optString turns missing keys into empty strings, so a bean built from JSON never holds null
	 * codes.
	 */
	public LanguageBean(JSONObject json) {
		langName = json.optString("lang_name");
		langNameEn = json.optString("lang_name_en");
		langCode = json.optString("lang_code");
		countryCode = json.optString("country_code");
	}
}
