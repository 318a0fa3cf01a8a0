/*
 * Date and number helpers built on Calendar and SimpleDateFormat. Text dates use the "yyyy-MM-dd"
 * form, and timestamps are Unix seconds in both directions. Parse errors give "" where the methods
 * catch them. randomDistinct gives n distinct ints in a range.
 */
package com.lansafen.derick.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    // 获取月份有多少天
    public static int daysInMonth(int year, int month) {
        // month is 1 to 12 here. For month 4, rolling back from day 1 gives 30.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month - 1); // Java的month从0开始排
        c.set(Calendar.DAY_OF_MONTH, 1);
        // roll -1，在当月内从第一天滚动到最后一天，再获取信息就ok了
        c.roll(Calendar.DAY_OF_MONTH, -1);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    // 获取今天的日期作为String类型
    public static String today() {
        Date today = new Date();
        // Uses the device's default time zone and locale.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormatter.format(today);
    }

    // 获取星期几
    public static String weekdayOf(String date) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        // "E" gives the short weekday name in the default locale.
        SimpleDateFormat weekdayFormatter = new SimpleDateFormat("E");
        Date d = null;
        try {
            d = dateFormatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            // Text that does not parse gives "" and no weekday.
            return "";
        }
        return weekdayFormatter.format(d);
    }

    // 时间戳格式转换
    public static String formatTimestamp(String timestamp, String pattern) {
        // The timestamp is in seconds and is scaled to milliseconds. Text that is not a number
        // throws NumberFormatException.
        Long timestampLong = Long.parseLong(timestamp) * 1000;
        return new SimpleDateFormat(pattern).format(new Date(timestampLong));
    }

    /**
     * @param min               最小值
     * @param max               最大值
     * @param n                 需要个数
     * @return 生成的随机数组
     */
    public static int[] randomDistinct(int min, int max, int n) {
        // Returns null when there are fewer values in the range than n asked for, or when max <
        // min. n of 0 gives an empty array.
        if (n > (max - min + 1) || max < min) {
            return null;
        }
        int[] result = new int[n];
        int count = 0;
        while (count < n) {
            // Draws from min to max inclusive and retries duplicates. With min 1, max 5, n 5,
            // draws go on until every value has turned up.
            int num = (int) (Math.random() * (max - min + 1)) + min;
            boolean flag = true;
            for (int j = 0; j < count; j++) {
                if (num == result[j]) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                result[count] = num;
                count++;
            }
        }
        return result;
    }

    // 格式化String日期
    public static String padDate(String dateInput) {
        String[] inputSplit = dateInput.split("-");
        // The input needs three dash-separated parts. Only one-character month or day parts are
        // padded, so "yyyy-3-7" becomes "yyyy-03-07".
        if (inputSplit[1].length() == 1) {
            inputSplit[1] = "0" + inputSplit[1];
        }
        if (inputSplit[2].length() == 1) {
            inputSplit[2] = "0" + inputSplit[2];
        }
        String dateOutput = inputSplit[0] + "-" + inputSplit[1] + "-" + inputSplit[2];
        return dateOutput;
    }

    public static String toUnixSeconds(String date, String pattern) {
        String secondString = "";
        try {
            Date d = new SimpleDateFormat(pattern).parse(date);
            long milliseconds = d.getTime();
            // Integer division drops the milliseconds, and a parse failure leaves the result "".
            secondString = String.valueOf(milliseconds / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return secondString;
    }
}
