package com.brirelix.suur.utils;

public class CommonUtil {
    /**
     * The url as a file name: every character other than letters, digits, '.', '_' and '-'
     * becomes '_', so the same url always gives the same name.
     */
    public static String getValidFileName(String url) {
        return url.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * @return the text between begin and the first end after it, the rest of the text when no
     *         end follows, or "" when begin is missing
     */
    public static String getSubString(String text, String begin, String end) {
        int start = text.indexOf(begin);
        if (start == -1) {
            return "";
        }
        start += begin.length();
        int stop = text.indexOf(end, start);
        return stop == -1 ? text.substring(start) : text.substring(start, stop);
    }
}
