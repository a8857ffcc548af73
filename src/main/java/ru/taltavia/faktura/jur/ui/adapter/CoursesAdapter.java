/*
 * Shows currency rates as an expandable list in one of two modes, fixed at construction by
 * CurrencyRates.isCb(). In the central-bank mode every group header is a bare padding view, and
 * each group has exactly one child holding the currency code and the single cb rate in the sale
 * column. In the other mode each group header shows the currency code, and there is one child per
 * CourseValue with its hint, buy rate and sale rate. Every count and item lookup goes through
 * getGroup, so a null rates object gives zero groups and null items.
 */
package ru.taltavia.faktura.jur.ui.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.model.CourseValue;
import ru.taltavia.faktura.jur.model.CurrencyRate;
import ru.taltavia.faktura.jur.model.CurrencyRates;
import ru.taltavia.faktura.jur.ui.view.SumTextView;

public class CoursesAdapter extends BaseExpandableListAdapter {
    private final static int TYPE_PADDING = 0;
    private final static int TYPE_ITEM = 1;
    private LayoutInflater inflater;
    /**
     * Kept only when an inflater could be built, so a null context yields an empty list even if
     * rates were passed.
     */
    private @Nullable CurrencyRates rates;
    /**
     * Set once here; counts, child lookups, group view types and child binding all branch on it.
     */
    private boolean isCbRate;

    public CoursesAdapter(@Nullable Context context, @Nullable CurrencyRates rates) {
        inflater = context == null ? null : LayoutInflater.from(context);
        this.rates = inflater == null ? null : rates;
        isCbRate = rates != null && rates.isCb();
    }

    @Override
    public int getGroupCount() {
        return rates == null ? 0 : rates.getSize();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        CurrencyRate g = getGroup(groupPosition);
        // In cb mode a group has one child, its cb value; otherwise it has one child per
        // CourseValue, so a group with three values gets three children.
        return g == null ? 0 : isCbRate ? 1 : g.getValuesSize();
    }

    @Override
    public CurrencyRate getGroup(int groupPosition) {
        return rates == null ? null : rates.getValue(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        CurrencyRate g = getGroup(groupPosition);
        // In cb mode the child is the group's cb rate whatever childPosition is, which matches the
        // single child counted above.
        return g == null ? null : isCbRate ? g.getCb() : g.getValue(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions double as ids, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Padding views carry no holder. Their background is set on each use, as views are
        // recycled between groups: the divider for group 0, none for the rest.
        if (getGroupType(groupPosition) == TYPE_PADDING) {
            if (convertView == null) {
                convertView = new View(parent.getContext());
            }
            convertView.setBackgroundResource(groupPosition == 0 ? R.drawable.divider : 0);
            return convertView;
        }
        HeaderItem viewListItem;
        // Header views keep a HeaderItem in their tag, so recycled views skip the findViewById
        // lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.header_for_courses, parent, false);
            viewListItem = new HeaderItem(convertView);
            convertView.setTag(viewListItem);
        } else {
            viewListItem = (HeaderItem) convertView.getTag();
        }
        CurrencyRate group = getGroup(groupPosition);
        viewListItem.currency.setText(group.getCode());
        // The top padding is hidden for the first group only, which spaces out the later groups.
        viewListItem.topPadding.setVisibility(groupPosition == 0 ? View.GONE : View.VISIBLE);
        return convertView;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // Within one adapter all groups share a type, yet getGroupTypeCount still reports both so
        // padding and header views are recycled separately.
        return isCbRate ? TYPE_PADDING : TYPE_ITEM;
    }

    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        CurrencyRate group = getGroup(groupPosition);
        RateListItem item;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_for_courses, parent, false);
            item = new RateListItem(convertView);
            convertView.setTag(item);
        } else {
            item = (RateListItem) convertView.getTag();
        }
        // The mode is fixed per adapter, so a recycled child view only ever passes through one
        // branch; each branch hides the label it does not use.
        if (isCbRate) {
            item.rateTitle.setText(group.getCode());
            item.rateSubtitle.setVisibility(View.GONE);
            // The buy column is cleared because a cb rate has only one value.
            item.rateBuy.setText(null);
            // A missing rate shows the dash string instead of a sum; the buy and sale columns
            // below follow the same rule.
            if (group.getCb() == null) {
                item.rateSale.setText(R.string.dash);
            } else {
                item.rateSale.setSum(group.getCb(), group.getCurrency());
            }
        } else {
            item.rateTitle.setVisibility(View.GONE);

            CourseValue value = group.getValue(childPosition);
            item.rateSubtitle.setText(value.getHint());
            if (value.getBuy() == null) {
                item.rateBuy.setText(R.string.dash);
            } else {
                item.rateBuy.setSum(value.getBuy(), group.getCurrency());
            }
            if (value.getSale() == null) {
                item.rateSale.setText(R.string.dash);
            } else {
                item.rateSale.setSum(value.getSale(), group.getCurrency());
            }
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are display-only: no child is selectable, and areAllItemsEnabled also reports
        // false.
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Holder cached in a child view's tag, with ids from item_for_courses: title and subtitle on
     * the left, buy and sale sums on the right.
     */
    protected static class RateListItem {
        TextView rateTitle;
        TextView rateSubtitle;
        SumTextView rateBuy;
        SumTextView rateSale;

        RateListItem(View view) {
            rateTitle = (TextView) view.findViewById(R.id.left_top);
            rateSubtitle = (TextView) view.findViewById(R.id.left_bottom);
            rateBuy = (SumTextView) view.findViewById(R.id.buy);
            rateSale = (SumTextView) view.findViewById(R.id.sale);
        }
    }

    /**
     * Holder for header_for_courses; getGroupView toggles topPadding for each group.
     */
    protected static class HeaderItem {
        TextView currency;
        View topPadding;

        HeaderItem(View view) {
            currency = (TextView) view.findViewById(R.id.currency);
            topPadding = view.findViewById(R.id.top_padding);
        }
    }
}
