package ru.taltavia.faktura.jur.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import ru.taltavia.faktura.jur.ui.view.SumTextView;

/**
 * All utils for numbers
 */
public final class NumberUtils {
    /**
     * Inclusive tolerance for isZero and equals. For example, 0.00005 counts as zero and 0.0002
     * does not.
     */
    private static final double THRESHOLD = 0.0001d;

    private static final SecureRandom RND_GENERATOR = new SecureRandom();

    private static DecimalFormat numberFormat;

    private static DecimalFormat decimalFormat;
    private static DecimalFormat decimalFormatWithoutNull;
    private static DecimalFormat percentFormat;
    private static DecimalFormat discountFormat;
    private static DecimalFormat proportionFormat;
    private static DecimalFormat quantityFormat;
    private static DecimalFormat courseFormat;
    
    static {
        // US symbols give '.' as the decimal mark and ',' for grouping on every device, and the
        // replace calls below depend on that. This format has up to 16 fraction digits and no
        // grouping, so 2.0 becomes "2" and 1.5 becomes "1.5".
        numberFormat = new DecimalFormat("0.################", new DecimalFormatSymbols(Locale.US));
        decimalFormat = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(Locale.US));
        decimalFormatWithoutNull = new DecimalFormat("#,##0", new DecimalFormatSymbols(Locale.US));
        percentFormat = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
        discountFormat = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
        // Always four fraction digits, so 0.5 becomes "0.5000".
        proportionFormat = new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.US));
        quantityFormat = new DecimalFormat("0.##########", new DecimalFormatSymbols(Locale.US));
        // Two to four fraction digits, so 1.5 becomes "1.50" and 1.23456 becomes "1.2346".
        courseFormat = new DecimalFormat("0.00##", new DecimalFormatSymbols(Locale.US));
    }

    /**
     * Exactly fractDigCount fraction digits. For example, createFormat(2, ',', false) formats
     * 1234.5 as "1234,50".
     */
    public static DecimalFormat createFormat(int fractDigCount, char separator, boolean isUseGrouping) {
        DecimalFormat fmt = new DecimalFormat();
        fmt.setMinimumFractionDigits(fractDigCount);
        fmt.setMaximumFractionDigits(fractDigCount);
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
        dfs.setDecimalSeparator(separator);
        fmt.setDecimalFormatSymbols(dfs);
        fmt.setGroupingUsed(isUseGrouping);
        return fmt;
    }

    /**
     * Only for saving precision. Not for formatting to string.
     *
     * @param value      value to round
     * @param floatCount num of digits after comma
     * @return double value
     */
    public static Double round(@NonNull BigDecimal value, int floatCount) {
        // Rounds half up before converting. For example, BigDecimal "2.345" with floatCount 2
        // gives 2.35, and the returned double may not hold it exactly.
        BigDecimal bigDecimal = value.setScale(floatCount, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.doubleValue();
    }

    public static String formatNumber(@Nullable Double value) {
        if (value == null) return null;

        return numberFormat.format(value);
    }

    /***
     * <h1>Method to format Double in fixed format</h1>
     * Result is formated with space delimiter and comma for fractional part,
     * with two digits precision.
     *
     * @param value value for format.
     * @return string like "123 456,10"
     */
    public static String formatSum(@Nullable Double value) {
        if (value == null) return null;

        // The order matters: commas become spaces first, then the dot becomes a comma. For
        // example, 123456.1 becomes "123,456.10" and then "123 456,10".
        return decimalFormat.format(value).replace(',', ' ').replace('.', ',');
    }

    /**
     * Safely compare two double values with {@link #THRESHOLD THRESHOLD} precision
     */
    public static boolean equals(double d1, double d2) {
        return isZero(d1 - d2);
    }

    /***
     * <h1>Method to format BigDecimal in fixed format</h1>
     * Result is formated with space delimiter and comma for fractional part,
     * with two digits precision.
     *
     * @param value value for format.
     * @return string like "123 456,10"
     */
    public static String formatSum(@Nullable BigDecimal value) {
        if (value == null) return null;

        return decimalFormat.format(value).replace(',', ' ').replace('.', ',');
    }

    public static String formatSumCur(@Nullable BigDecimal value, String currency) {
        if (value == null) return null;
        return decimalFormat.format(value).replace(',', ' ').replace('.', ',') + SumTextView.formatCurrencyWithSpace(currency, false);
    }

    /***
     * <h1>Method to format String in fixed format</h1>
     * Result is formated with space delimiter and comma for fractional part,
     * with two digits precision.
     *
     * @param value value for format
     * @return string like "123 456,10"
     */
    public static String formatSum(@Nullable String value) {
        // Null or empty gives "", and unparseable text gives null through formatSum(null).
        if (TextUtils.isEmpty(value)) return "";
        return formatSum(parseDouble(value, null));
    }

    public static String formatPercent(@Nullable Double value) {
        if (value == null) return null;

        // Up to two fraction digits, so 12.5 becomes "12.5%" and 3.0 becomes "3%".
        return percentFormat.format(value) + '%';
    }

    public static String formatInteger(@Nullable Integer value) {
        if (value == null) return null;

        // 1234567 becomes "1 234 567".
        return decimalFormatWithoutNull.format(value).replace(',', ' ');
    }

    public static String formatInteger(int value) {
        return decimalFormatWithoutNull.format(value).replace(',', ' ');
    }

    public static String formatDiscount(@Nullable Double value) {
        if (value == null) return null;

        return discountFormat.format(value) + '%';
    }

    public static String formatCourseValue(@Nullable Double value) {
        if (value == null) return null;
        // No grouping here, so only the decimal dot is replaced.
        return courseFormat.format(value).replace('.', ',');
    }

    public static String formatProportion(@Nullable Double value) {
        if (value == null) return null;

        return proportionFormat.format(value);

    }

    public static String formatFullAmount(@Nullable Double value) {
        if (value == null) return null;

        return quantityFormat.format(value) + '%';
    }

    public static String getRndSecureNumber() {
        // 16 random bytes give 32 uppercase hex characters.
        byte[] rnd = new byte[16];
        RND_GENERATOR.nextBytes(rnd);
        return toHex(rnd);
    }

    /**
     * Возвращает массив байтов в виде шестнадцатеричной строки
     *
     * @param array массив байтов для преобразования
     * @return шестнадцатеричная строка представляющая массив байтов
     */
    private static String toHex(byte[] array) {
        StringBuilder result = new StringBuilder(array.length * 2);
        for (byte b : array) {
            // The mask stops a negative byte from widening, so -1 gives "ff". One-digit values get
            // a leading zero, so 10 gives "0a".
            String s = Integer.toHexString(b & 0xff);
            if (s.length() == 2) {
                result.append(s);
            } else {
                result.append('0').append(s);
            }
        }
        return result.toString().toUpperCase();
    }

    /**
     * Сложить значения двух {@link Double}
     *
     * @param v1 Аргумент для сложения.
     * @param v2 Аргумент для сложения.
     * @return Результат сложения или null в случае двух null аргументов.
     */
    public static Double nvlAdd(Double v1, Double v2) {
        // Returns null only when both arguments are null, and a single null acts as zero.
        Double result = null;
        if (v2 == null) {
            result = v1;
        } else if (v1 == null) {
            result = v2;
        } else {
            result = v1 + v2;
        }
        return result;
    }

    public static int parseInt(String integer, int defaultValue) {
        try {
            // A null string also throws NumberFormatException, so it also yields defaultValue.
            return Integer.parseInt(integer);
        } catch (NumberFormatException e) {
            // just return defaultValue
            return defaultValue;
        }
    }

    public static long parseLong(String number, long defaultValue) {
        try {
            return Long.parseLong(number);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double parseDouble(String value, double defaultValue) {
        if(value == null) return defaultValue;

        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Nullable
    public static Double parseDouble(@Nullable String value, Double defaultValue) {
        if (value == null) return defaultValue;

        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean isZero(double number) {
        return number >= -THRESHOLD && number <= THRESHOLD;
    }
}
