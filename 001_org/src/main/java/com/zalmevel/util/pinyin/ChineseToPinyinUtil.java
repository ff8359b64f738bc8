package com.zalmevel.util.pinyin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Search forms of names: the pinyin of Chinese text and the parts of names kept as a JSON map of
 * languages ({"zh":"...","en":"..."}).
 */
public class ChineseToPinyinUtil {

	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

	static {
		// Lower case, no tone marks, and ü written as v, so every reading is plain ASCII letters.
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * The full pinyin, then "^", then the first letters: "技术部" gives "jishubu^jsb". Characters
	 * that are not Chinese are kept in both parts, lower-cased.
	 */
	public static String toPinyinAndFirst(String text) throws BadHanyuPinyinOutputFormatCombination {
		if (text == null) {
			// Null gives the empty string, not "^".
			return "";
		}
		StringBuilder full = new StringBuilder();
		StringBuilder first = new StringBuilder();
		for (char c : text.toCharArray()) {
			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			// A character with several readings uses only its first. A character with no reading
			// is kept as itself, lower-cased: "A组" gives "azu^az".
			String part = pinyin != null && pinyin.length > 0 ? pinyin[0] : String.valueOf(Character.toLowerCase(c));
			full.append(part);
			// Guards substring(0, 1), which would throw on an empty part.
			first.append(part.isEmpty() ? "" : part.substring(0, 1));
		}
		return full + "^" + first;
	}

	/** Every language of a JSON name, joined by "^"; any other name as it is. */
	public static String getName(String name) {
		JSONObject names = parse(name);
		if (names == null) {
			return name;
		}
		StringBuilder all = new StringBuilder();
		for (Object value : names.values()) {
			// Null or empty languages are skipped, so {"zh":"","en":"Dev"} gives "Dev".
			if (value != null && !value.toString().isEmpty()) {
				all.append(all.length() > 0 ? "^" : "").append(value);
			}
		}
		return all.toString();
	}

	/** The Chinese ("zh") part of a JSON name (null when it has none); any other name as it is. */
	public static String getChineseName(String name) {
		JSONObject names = parse(name);
		// getString gives null when there is no "zh" key.
		return names == null ? name : names.getString("zh");
	}

	private static JSONObject parse(String name) {
		// Only text starting with "{" after trimming is tried as JSON. Malformed JSON also falls
		// back to the plain name.
		if (name == null || !name.trim().startsWith("{")) {
			return null;
		}
		try {
			return JSON.parseObject(name);
		} catch (Exception e) {
			return null;
		}
	}
}
