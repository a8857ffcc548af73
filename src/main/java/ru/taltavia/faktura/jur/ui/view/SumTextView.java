/*
 * A RobotoTextView that shows an amount followed by a currency symbol. The setSum overloads format
 * a number through NumberUtils. updateText then adds a "+" or a dash and the sign color, and
 * updateFormatting builds the final text. Spans from the layout attributes can give the fraction
 * part its own typeface and the currency its own size and typeface. The formatted amount and
 * currency code are kept in fields, so setHideRur can rebuild the text without a new number.
 */
package ru.taltavia.faktura.jur.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;

import java.math.BigDecimal;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.ui.inner.RobotoTypefaceSpan;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.jur.utils.NumberUtils;

public class SumTextView extends RobotoTextView {

    /**
     * In pixels; 0 means the currency keeps the normal text size.
     */
    private int currencySize;
    private String currencyTypeface;
    private boolean hideRur;
    private String fractionTypeface;
    private boolean isCourse;

    /**
     * 0 turns off the sign prefix and the sign coloring in updateText.
     */
    private int positiveSumColor;
    /**
     * Taken from the text color at inflation, so negative and zero amounts keep the layout's own
     * color.
     */
    private int negativeSumColor;

    /**
     * Already holds any sign prefix that updateText added.
     */
    private String amount;
    private String code;

    public SumTextView(Context context) {
        super(context);
    }

    public SumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SumTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static String formatCurrency(String currency, boolean withoutRur) {
        if (TextUtils.isEmpty(currency)) return "";

        // The four ruble spellings map to the ruble string from resources, or to an empty string
        // when the ruble is hidden; any other code is returned as it is, so "JPY" stays "JPY".
        switch (currency) {
            case "RUR":
            case "руб.":
            case "RUB":
            case "р.":
                return withoutRur ? "" : FakturaApp.getContext().getString(R.string.ruble);
            case "USD":
                return "$";
            case "EUR":
                return "€";
            case "KZT":
                return "₸";
            case "CHF":
                return "₣";
            case "GBP":
                return "₤";
            case "UAH":
                return "₴";
            default:
                return currency;
        }
    }

    @Override
    public void initTypeface(Context context, AttributeSet attrs) {
        super.initTypeface(context, attrs);

        // The base class applies a typeface only when the attribute is set. This step also loads
        // the regular font from assets when the ruble sign needs it and regular was chosen by
        // default.
        if (!RobotoTextView.isSupportedRuble && RobotoTextView.ROBOTO_REGULAR.equals(typefaceValue)) {
            setFontIfNeeded(RobotoTextView.ROBOTO_REGULAR);
        }

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SumTextView);
            currencySize = a.getDimensionPixelSize(R.styleable.SumTextView_sumCurrencySize, 0);
            currencyTypeface = a.getString(R.styleable.SumTextView_sumCurrencyFont);
            hideRur = a.getBoolean(R.styleable.SumTextView_sumHideRur, false);
            fractionTypeface = a.getString(R.styleable.SumTextView_sumFractionFont);
            isCourse = a.getBoolean(R.styleable.SumTextView_sumIsCourse, false);
            positiveSumColor = a.getColor(R.styleable.SumTextView_sumPositiveColor, 0);
            negativeSumColor = getCurrentTextColor();
            a.recycle();
        }
    }

    public void setAllColors(@ColorInt int color) {
        setTextColor(color);
        // Both signs get the same color; the sign prefix is still added when the color is not 0.
        positiveSumColor = negativeSumColor = color;
    }

    public void setHideRur(boolean hide) {
        this.hideRur = hide;

        // Before any amount is set there is nothing to rebuild.
        if (!TextUtils.isEmpty(amount)) {
            updateFormatting();
        }
    }

    public void setSum(Double sum, String currency, boolean withoutRur) {
        hideRur = withoutRur;
        setSum(sum, currency);
    }

    public void setSum(String prefix, Double sum, String currency) {
        if (sum != null) {
            // The prefix is joined to the formatted number with one space. This overload alone
            // hides the view for a null sum and shows it otherwise.
            amount = prefix + " " + NumberUtils.formatSum(sum);
            updateText(sum > 0, currency);
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    public void setSum(@Nullable
                       Double sum, @Nullable
                       String currency) {
        amount = isCourse ? NumberUtils.formatCourseValue(sum) : NumberUtils.formatSum(sum);
        // A null or zero sum counts as not positive, so it gets no "+".
        updateText(sum != null && sum > 0, currency);
    }

    public void setSum(@Nullable
                       BigDecimal sum, String currency, boolean withoutRur) {
        hideRur = withoutRur;
        setSum(sum, currency);
    }

    public void setSum(@Nullable
                       BigDecimal sum, String currency) {
        amount = NumberUtils.formatSum(sum);
        updateText(sum != null && sum.compareTo(BigDecimal.ZERO) > 0, currency);
    }

    public void setTextWithSum(@Nullable
                               String text, String currency) {
        this.amount = text;
        // Free text never gets a "+"; with sign colors on, any hyphens in it are still turned into
        // dashes.
        updateText(false, currency);
    }

    public void setCode(String code) {
        // Shows only the symbol. The stored code is not changed, so a later setHideRur rebuilds
        // with the old code.
        setText(formatCurrency(code, hideRur));
    }

    private void updateText(boolean withPlus, String currency) {
        code = currency;
        // An empty amount clears the text, and the colors stay as they are.
        if (TextUtils.isEmpty(amount)) {
            setText(null);
        } else {
            if (positiveSumColor != 0) {
                if (withPlus) {
                    amount = "+ " + amount;
                    setTextColor(positiveSumColor);
                } else {
                    // Every hyphen becomes an en dash and a space, so "-1 000,50" becomes "– 1
                    // 000,50"; zero goes through this branch as well.
                    amount = amount.replace("-", "– ");
                    setTextColor(negativeSumColor);
                }
            }

            updateFormatting();
        }
    }

    private void updateFormatting() {
        // Adds a leading space, so "USD" gives " $" and a hidden ruble gives "".
        String code = formatCurrencyWithSpace(this.code, hideRur);
        int commaIndex = amount.indexOf(",");
        // The fraction typeface is used only when the amount has a comma.
        boolean formatFractional = !TextUtils.isEmpty(fractionTypeface) && commaIndex > -1;
        boolean formatCurrency = !TextUtils.isEmpty(code) && (currencySize > 0 || !TextUtils.isEmpty(currencyTypeface));

        if (!formatFractional && !formatCurrency) {
            setText(String.format("%s%s", amount, code));
        } else {
            Spannable span = new SpannableString(amount + code);

            if (formatFractional) {
                formatFractional(span);
            }

            if (formatCurrency) {
                if (currencySize > 0) {
                    // The span starts at the end of the amount, so it also covers the space before
                    // the symbol.
                    span.setSpan(new AbsoluteSizeSpan(currencySize), amount.length(), span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (!TextUtils.isEmpty(currencyTypeface)) {
                    span.setSpan(new RobotoTypefaceSpan(getContext(), currencyTypeface), amount.length(), span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            setText(span);
        }
    }

    private void formatFractional(Spannable span) {
        // Each span runs from a comma up to the next space, or to the end of the text. For "1
        // 234,56" the comma is at 5 and there is no space after it, so 5 to 8 covers ",56". Then
        // searching from 8 finds no comma and the loop ends.
        int i = 0;
        i = amount.indexOf(",", i);
        int space = amount.indexOf(" ", i);

        while (i != -1) {
            if (space == -1) {
                space = amount.length();
            }
            span.setSpan(new RobotoTypefaceSpan(getContext(), fractionTypeface), i, space, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            i = amount.indexOf(",", space);
            space = amount.indexOf(" ", i);
        }
    }

    public static String formatCurrencyWithSpace(String currency, boolean withoutRur) {
        String result = formatCurrency(currency, withoutRur);
        // An empty symbol gives no trailing space.
        return TextUtils.isEmpty(result) ? "" : " " + result;
    }
}
