/*
 * An expandable section whose expanded state persists in shared preferences, and which builds a
 * block of currency totals from a totals model. The constructor reads the stored flag and each
 * finished animation writes it back, so new instances open the way the user last left one.
 */
package ru.taltavia.faktura.jur.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.model.TotalAmount;
import ru.taltavia.faktura.jur.model.TotalsInfo;
import ru.taltavia.faktura.jur.utils.FakturaApp;

public class TotalExpandableLayout extends ExpandableLayout {

	private static final String IS_EXPANDED_KEY = "state_key";

	public TotalExpandableLayout(Context context) {
		this(context, null);
	}

	public TotalExpandableLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TotalExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Stored as 1 or 0. A missing key defaults to 1, so sections start expanded, and the
		// layout editor always shows them expanded.
		isExpanded = isInEditMode() || FakturaApp.getPrefs().getInt(IS_EXPANDED_KEY, 1) == 1;
	}

	@Override
	public void onAnimationEnded() {
		super.onAnimationEnded();
		FakturaApp.getPrefs().edit().putInt(IS_EXPANDED_KEY, isExpanded ? 1 : 0).apply();
	}

	@Nullable
	public View addTotalsView(@Nullable TotalsInfo totalsInfo) {
		if (totalsInfo == null || totalsInfo.isEmpty()) {
			return null;
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// The content view is passed only as the parent for layout params. The block is attached
		// later by addView.
		View block = inflater.inflate(R.layout.block_product, content, false);
		((TextView) block.findViewById(R.id.title)).setText(totalsInfo.getTitleId());
		LinearLayout sumGroup = (LinearLayout) block.findViewById(R.id.sum_group);
		for (TotalAmount total : totalsInfo.getTotals()) {
			// One SumTextView is added to the sum group for each total, in the order the totals
			// are returned.
			SumTextView sumView = (SumTextView) inflater.inflate(R.layout.block_sum, sumGroup, false);
			sumView.setSum(total.getAmount(), total.getCurrencyCode());
			sumGroup.addView(sumView);
		}
		addView(block);
		return block;
	}
}
