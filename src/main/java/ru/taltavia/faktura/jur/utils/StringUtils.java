/*
 * Static helpers for shaping display strings: filling a template mask with input characters, and
 * joining non-empty parts with a delimiter.
 */
package ru.taltavia.faktura.jur.utils;

import android.text.TextUtils;

public final class StringUtils
{
    public static String mask(String inputString, String mask, boolean retainRest)
    {
        if (TextUtils.isEmpty(inputString)) return inputString;
        StringBuilder result = new StringBuilder();
        int inputIndex = 0;
        // A '#' takes the next input character and any other mask character is copied as is. The
        // loop stops when either string runs out, so literals after the last used input are
        // dropped: mask "(###) ###" with "12345" gives "(123) 45". retainRest then appends
        // whatever input the mask did not use.
        for (int maskIndex = 0; maskIndex < mask.length() && inputIndex < inputString.length(); maskIndex++)
        {
            char current = mask.charAt(maskIndex);
            if (current == '#')
            {
                result.append(inputString.charAt(inputIndex++));
            }
            else
            {
                result.append(current);
            }
        }
        if (retainRest)
        {
            while (inputIndex < inputString.length())
            {
                result.append(inputString.charAt(inputIndex++));
            }
        }
        return result.toString();
    }

    public static String joinWith(String delimiter, String... args)
    {
        if (args == null || args.length == 0) return "";
        StringBuilder builder = new StringBuilder();
        for (String arg : args)
        {
            // Null and empty parts are skipped without a delimiter, so ("-", "a", "", null, "b")
            // gives "a-b".
            if (!TextUtils.isEmpty(arg))
            {
                if (builder.length() > 0)
                    builder.append(delimiter);
                builder.append(arg);
            }
        }
        return builder.toString();
    }
}
