/*
 * Builds read-only property lists by inflating small name, value, title and row layouts into one
 * vertical LinearLayout, with each call appending to its end. Most add methods skip an empty value
 * and return false, so a caller can add many fields and then call checkVisibility to hide the
 * container when nothing was added. The static overloads work on any given layout. getAccountProps
 * produces the same kind of data as one multi-line string rather than as views.
 */
package ru.taltavia.faktura.jur.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.model.Account;
import ru.taltavia.faktura.jur.model.Bank;
import ru.taltavia.faktura.jur.model.Currency;
import ru.taltavia.faktura.jur.model.Organization;
import ru.taltavia.faktura.jur.ui.view.SumTextView;
import ru.taltavia.faktura.jur.utils.Metrics;
import ru.taltavia.faktura.jur.utils.UiUtils;

public class PropsHelper {
    /**
     * Target container. The no-argument constructor leaves it null, so a subclass must set it
     * before any add method is called.
     */
    protected LinearLayout layout;

    protected PropsHelper() {
    }

    public PropsHelper(LinearLayout layout) {
        this.layout = layout;
    }

    public void addView(View view) {
        layout.addView(view);
    }

    public void addSpace() {
        View.inflate(layout.getContext(), R.layout.space, layout);
    }

    public boolean addPropsView(@StringRes int nameRes, String value) {
        return addPropsView(layout.getContext().getString(nameRes), value, layout, false);
    }

    public boolean addInfoView(@StringRes int titleRes, String value) {
        return addInfoView(layout.getContext().getString(titleRes), value, layout);
    }

    public boolean addPropsRowView(@StringRes int nameRes, String row) {
        if (TextUtils.isEmpty(row)) {
            return false;
        }

        View.inflate(layout.getContext(), R.layout.props_row, layout);
        // View.inflate with a root attaches the new view as the root's last child, so the row is
        // read back from that position.
        ViewGroup parent = (ViewGroup) layout.getChildAt(layout.getChildCount() - 1);

        // The count already includes the new row, so shading alternates. In an otherwise empty
        // layout the first row gives 1 and row_color_2, and the second gives 2 and row_color_1.
        int childCount = layout.getChildCount();
        parent.setBackgroundColor(UiUtils.getColor(childCount % 2 == 0 ? R.color.row_color_1 :
                R.color.row_color_2));

        TextView nameTV = (TextView) parent.findViewById(R.id.name);
        nameTV.setText(nameRes);
        TextView valueTV = (TextView) parent.findViewById(R.id.value);
        valueTV.setText(row);
        return true;
    }

    public boolean addPropsView(String name, String value) {
        return addPropsView(name, value, layout, false);
    }

    @Nullable
    public SumTextView addDetailSum(@StringRes int nameRes, BigDecimal value, String currency) {
        if (value == null) {
            return null;
        }

        // View.inflate returns the root it attached to, so parent is the layout itself and its
        // last child is the view just inflated. Every inflate below relies on the same pattern.
        ViewGroup parent = (ViewGroup) View.inflate(layout.getContext(), R.layout.props_name, layout);
        TextView tv = (TextView) parent.getChildAt(layout.getChildCount() - 1);
        tv.setText(nameRes);

        parent = (ViewGroup) View.inflate(layout.getContext(), R.layout.props_sum, layout);
        SumTextView sumTV = (SumTextView) parent.getChildAt(layout.getChildCount() - 1);
        sumTV.setSum(value, currency);
        return sumTV;
    }

    /**
     * Hides the container entirely when no add call produced a view.
     */
    public void checkVisibility() {
        layout.setVisibility(layout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    public View addClickableView(@StringRes int nameRes, String value, boolean hasAction) {
        return addClickableView(layout.getContext().getString(nameRes), value, hasAction);
    }

    /**
     * Without an action, the arrow is hidden and the background cleared. An empty name hides the
     * name view so only the value shows. The inflated item is returned so the caller can attach a
     * listener to it.
     */
    public View addClickableView(String name, String value, boolean hasAction) {
        ViewGroup parent = (ViewGroup) View.inflate(layout.getContext(), R.layout.item_props_clickable, layout);
        View child = parent.getChildAt(layout.getChildCount() - 1);
        if (!hasAction) {
            child.findViewById(R.id.arrow).setVisibility(View.GONE);
            UiUtils.setBackgroundCompat(child, null);
        }

        TextView nameTV = (TextView) child.findViewById(R.id.name);
        if (TextUtils.isEmpty(name)) {
            nameTV.setVisibility(View.GONE);
        } else {
            nameTV.setText(name);
        }
        TextView valueTV = (TextView) child.findViewById(R.id.value);
        valueTV.setText(value);
        return child;
    }

    /**
     * The name and value go into two separate inflated views. With highlight, both take the
     * toolbar_text color.
     */
    protected static boolean addPropsView(String name, String value, LinearLayout layout,
                                          boolean highlight) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        ViewGroup parent = (ViewGroup) View.inflate(layout.getContext(), R.layout.props_name, layout);
        TextView nameTV = (TextView) parent.getChildAt(layout.getChildCount() - 1);
        if (highlight) {
            nameTV.setTextColor(ContextCompat.getColor(layout.getContext(), R.color.toolbar_text));
        }
        nameTV.setText(name);

        parent = (ViewGroup) View.inflate(layout.getContext(), R.layout.props_value, layout);
        TextView valueTV = (TextView) parent.getChildAt(layout.getChildCount() - 1);
        if (highlight) {
            valueTV.setTextColor(ContextCompat.getColor(layout.getContext(), R.color.toolbar_text));
        }
        valueTV.setText(value);
        return true;
    }

    /**
     * Adds a form title followed by the value, which reuses the props_name layout.
     */
    protected static boolean addInfoView(String title, String value, LinearLayout layout) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        ViewGroup parent = (ViewGroup) View.inflate(layout.getContext(), R.layout.form_title, layout);
        TextView titleTV = (TextView) parent.getChildAt(layout.getChildCount() - 1);
        titleTV.setText(title);

        parent = (ViewGroup) View.inflate(layout.getContext(), R.layout.props_name, layout);
        TextView valueTV = (TextView) parent.getChildAt(layout.getChildCount() - 1);
        valueTV.setText(value);
        return true;
    }

    public void addTitle(@StringRes int title) {
        ViewGroup parent = (ViewGroup) View.inflate(layout.getContext(), R.layout.props_title, layout);
        TextView tv = (TextView) parent.getChildAt(layout.getChildCount() - 1);
        tv.setText(title);
    }

    /**
     * Joins the non-empty values with line breaks, so ("a", null, "", "b") gives a and b on two
     * lines. When all values are empty the joined text is empty and nothing is added.
     */
    public boolean addMultiplePropsView(@StringRes int nameRes, String... values) {
        StringBuilder sb = new StringBuilder();
        for (String text : values) {
            if (!TextUtils.isEmpty(text)) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }

                sb.append(text);
            }
        }

        return addPropsView(nameRes, sb.toString());
    }

    /**
     * Builds the account details text. It starts with the owner name, INN and KPP when an owner is
     * given, then the account number, name and currency. After an extra line break it adds the
     * bank name, BIC and correspondent account when a bank is given. Each field after the owner
     * name goes on its own line and is left out when empty. account itself must not be null.
     */
    public static String getAccountProps(Context ctx, Organization owner, Account account,
                                         Bank additional) {
        StringBuilder sb = new StringBuilder();
        if (owner != null) {
            sb.append(ctx.getString(R.string.account_props_owner));
            sb.append(": ");
            sb.append(owner.getName());

            appendProperty(sb, ctx.getString(R.string.account_props_inn), owner.getInn());
            appendProperty(sb, ctx.getString(R.string.account_props_kpp), owner.getKpp());
        }

        appendProperty(sb, ctx.getString(R.string.account_props_number), account.getNumber());
        appendProperty(sb, ctx.getString(R.string.account_props_name), account.getName());
        Currency currency = account.getCurrency();
        if (currency != null) {
            appendProperty(sb, ctx.getString(R.string.account_props_currency), currency.toString());
        }

        if (additional != null) {
            sb.append("\n");

            appendProperty(sb, ctx.getString(R.string.account_props_bank), additional.getName());
            appendProperty(sb, ctx.getString(R.string.account_props_bic), additional.getBic());
            appendProperty(sb, ctx.getString(R.string.account_props_ks), additional.getCorrespondentAccount());
        }

        return sb.toString();
    }

    private static void appendProperty(StringBuilder sb, String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            sb.append("\n");
            sb.append(name);
            sb.append(": ");
            sb.append(value);
        }
    }

    /**
     * Header rows use the header style in every cell, and their first cell keeps the default text
     * color.
     */
    public void addTableRowHeader(boolean withFirstIndent, List<String> values) {
        addTableRow(withFirstIndent, values, true);
    }

    public void addTableRowValues(boolean withFirstIndent, List<String> values) {
        addTableRow(withFirstIndent, values, false);
    }

    /**
     * Each value becomes a TextView in one horizontal row. When withFirstIndent is set, only the
     * first cell wraps its content and uses the primary style, in the accent color for value rows.
     * Every other cell has zero width and weight 1, so they share the remaining width equally. For
     * example, three values give the first cell its own width and the other two half of the rest
     * each.
     */
    private void addTableRow(boolean withFirstIndent, List<String> values, boolean headers) {
        Context context = layout.getContext();
        LinearLayout horLayout = UiUtils.getHorizontalLL(context, Metrics.ITEM_INDENT);
        int count = values.size();

        for (int i = 0; i < count; i++) {
            String str = values.get(i);
            TextView tv = new TextView(context);

            LinearLayout.LayoutParams lp;
            if (withFirstIndent) {
                withFirstIndent = false;
                UiUtils.setStyleCompat(tv, headers ? R.style.Header_Primary : R.style.PrimaryText);
                if (!headers) {
                    tv.setTextColor(UiUtils.ACCENT_COLOR);
                }
                lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                UiUtils.setStyleCompat(tv, headers ? R.style.Header_Primary : R.style.PropsTitle);
                lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            }

            // Every cell except the last gets a right margin as the gap to its neighbour.
            if (i != count - 1) {
                lp.rightMargin = Metrics.EDGE_MARGIN;
            }

            tv.setText(str);
            horLayout.addView(tv, lp);
        }

        layout.addView(horLayout);

        // The margins are set after addView because the row only gets its
        // LinearLayout.LayoutParams from the container when it is added.
        LinearLayout.LayoutParams lp =
                (LinearLayout.LayoutParams) horLayout.getLayoutParams();
        lp.rightMargin = Metrics.EDGE_MARGIN;
        lp.leftMargin = Metrics.EDGE_MARGIN;
    }
}
