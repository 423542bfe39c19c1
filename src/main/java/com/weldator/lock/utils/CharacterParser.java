/*
 * Converts the Chinese characters of a string to toneless lower-case pinyin through pinyin4j and
 * keeps every other character, using one lazily created shared instance and one fixed output
 * format.
 */
package com.weldator.lock.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Turns Chinese characters into their pinyin, for sorting names by their first letter.
 */
public class CharacterParser {

    private static CharacterParser instance;

    /**
     * One output format for every call: lower case, no tone marks, and ü written as v.
     */
    private final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

    private CharacterParser() {
        mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * synchronized so two first callers cannot each create their own instance.
     */
    public static synchronized CharacterParser getInstance() {
        if (instance == null) {
            instance = new CharacterParser();
        }
        return instance;
    }

    /**
     * Each Chinese character becomes its (first) pinyin, lower case without tone; other
     * characters are kept.
     */
    public String getSelling(String chs) {
        StringBuilder sb = new StringBuilder();
        for (char c : chs.toCharArray()) {
            // pinyin4j gives null for a character that is not Chinese, so that case, like a format
            // exception, falls through to appending the character itself; chs must not be null.
            String[] pinyin = null;
            try {
                pinyin = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                WeldatorLog.e("getSelling: " + e);
            }
            if (pinyin != null && pinyin.length > 0) {
                // A character with several readings takes the first one; e.g. "张三Li" gives
                // "zhangsanLi".
                sb.append(pinyin[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
