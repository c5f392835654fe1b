/*
 * Replaces each Chinese character in a string with the lowercase initial of its pinyin. It encodes
 * the character in GB2312 and finds which BOUNDS range its code falls into; anything else is left
 * unchanged.
 */
package com.dordevio.bbm.widget.sidebar;

import java.io.UnsupportedEncodingException;

/**
 * 汉字转拼音首字母：GB2312 一级汉字按拼音排列，用各声母第一个字的区位码定界。
 * 二级汉字和其他字符原样保留。
 */
public class CharacterParser {

    /** 啊 芭 擦 搭 蛾 发 噶 哈 击 喀 垃 妈 拿 哦 啪 期 然 撒 塌 挖 昔 压 匝 的区位码，最后一个是一级汉字的结尾 */
    private static final int[] BOUNDS = {1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212, 3472,
            3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};
    /**
     * 23 letters against 24 bounds, so BOUNDS[i + 1] is always in range.
     */
    private static final char[] LETTERS = "abcdefghjklmnopqrstwxyz".toCharArray();

    private static final CharacterParser INSTANCE = new CharacterParser();

    public static CharacterParser getInstance() {
        return INSTANCE;
    }

    /** 返回每个汉字的拼音首字母（小写）组成的串 */
    public String getSelling(String chinese) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chinese.length(); i++) {
            sb.append(initial(chinese.charAt(i)));
        }
        return sb.toString();
    }

    private char initial(char c) {
        // ASCII is returned unchanged, so Latin letters keep their case.
        if (c < 0x80) {
            return c;
        }
        byte[] bytes;
        try {
            bytes = String.valueOf(c).getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            return c;
        }
        if (bytes.length != 2) {
            return c;
        }
        // Bytes are made unsigned and reduced by 160; for example, 0xB0 0xA1 gives 16*100 + 1 =
        // 1601, which falls in the first range and maps to 'a'.
        int code = ((bytes[0] & 0xff) - 160) * 100 + (bytes[1] & 0xff) - 160;
        for (int i = 0; i < LETTERS.length; i++) {
            if (code >= BOUNDS[i] && code < BOUNDS[i + 1]) {
                return LETTERS[i];
            }
        }
        return c;
    }
}
