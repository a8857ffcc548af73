/*
 * A compound view that shows one payment State: its name and date, an icon and a color taken from
 * the state's PaymentStateGroup, and an optional user name and notes. A flag read at construction
 * picks either a detail layout, with a separate date view, or a compact one with a type icon. The
 * static helpers make a StateChangeable hold the first state of a list. When the state changes
 * they send a local "status_changed" broadcast, and they open StatesDialog with the full list,
 * either at once or when the view is clicked.
 */
package ru.taltavia.faktura.jur.ui.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.model.PaymentStateGroup;
import ru.taltavia.faktura.jur.model.State;
import ru.taltavia.faktura.jur.ui.dialog.StatesDialog;
import ru.taltavia.faktura.jur.utils.Metrics;
import ru.taltavia.faktura.jur.utils.UiUtils;

public class StateView extends RelativeLayout {

    private TextView name;
    private ImageView type;
    private ImageView image;
    /**
     * Detail mode is the default both from code and when the attribute is absent, so the
     * single-argument constructor always inflates the detail layout.
     */
    private boolean detailMode = true;
    private boolean listMode;

    public StateView(Context context) {
        super(context);
        init();
    }

    public StateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StateView, defStyle, 0);
        detailMode = typedArray.getBoolean(R.styleable.StateView_stateDetailMode, true);
        listMode = typedArray.getBoolean(R.styleable.StateView_stateListMode, false);
        typedArray.recycle();
        init();
    }

    public StateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        // The layout must be inflated before the lookups below. The mode flags are set before
        // init, so the constructors read attributes first.
        LayoutInflater.from(getContext()).inflate(detailMode ? R.layout.state_view_detail : R.layout.state_view, this);
        if (!detailMode) {
            // Only the compact layout has a type icon, so in detail mode this field stays null and
            // setTypeIcon does nothing.
            type = ((ImageView) findViewById(R.id.type));
        }
        image = ((ImageView) findViewById(R.id.image));
        name = ((TextView) findViewById(R.id.name));
        if (listMode) {
            // The dimension is already in pixels, so the unit is set to PX so that it is not
            // scaled again.
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_14));
        }
    }

    public void addPadding() {
        // The margin is added to the current padding on each side, so calling this twice adds it
        // twice.
        int padding = Metrics.EDGE_MARGIN;
        setPadding(getPaddingLeft() + padding,
                getPaddingTop() + padding,
                getPaddingRight() + padding,
                getPaddingBottom() + padding);
    }

    public StateView setState(@Nullable State state) {
        // A null state hides the whole view; the method returns the view either way so calls can
        // be chained.
        if (state == null) {
            setVisibility(View.GONE);
            return this;
        }
        setVisibility(View.VISIBLE);

        PaymentStateGroup code = state.getCode();
        int color = ContextCompat.getColor(getContext(), code.getColor());
        // Detail mode writes the date to its own view; compact mode puts it after the name with a
        // space between them.
        if (detailMode) {
            ((TextView) findViewById(R.id.date)).setText(state.getDate());
            name.setText(state.getName());
        } else {
            name.setText(state.getName() + " " + state.getDate());
        }
        name.setTextColor(color);
        UiUtils.setVectorDrawable(image, code.getIcon());

        // The comment and notes views are only made visible here when their text is non-empty;
        // this method never sets them back to hidden.
        if (!TextUtils.isEmpty(state.getUserName())) {
            TextView comment = ((TextView) findViewById(R.id.comment));
            comment.setText(state.getUserName());
            comment.setVisibility(View.VISIBLE);
            if (!detailMode) {
                comment.setTextColor(color);
            }
        }

        if (!TextUtils.isEmpty(state.getNotes())) {
            TextView notes = ((TextView) findViewById(R.id.notes));
            notes.setVisibility(View.VISIBLE);
            notes.setText(state.getNotes());
            if (!detailMode) {
                notes.setTextColor(color);
                // In compact mode the divider is shown only together with notes.
                findViewById(R.id.divider).setVisibility(View.VISIBLE);
            }
        }

        return this;
    }

    public void setTypeIcon(@DrawableRes int res) {
        if (type != null) type.setImageResource(res);
    }

    public void setStates(@NonNull
                          StateChangeable changeable, @Nullable
                          final ArrayList<State> states, @Nullable
                          final FragmentActivity activity) {
        // The object is updated first, so the view then shows the state it now holds.
        checkStates(changeable, states, activity);
        setState(changeable.getState());

        if (activity != null && states != null) {
            // The dialog shows the list as it was passed in; without an activity or a list, no
            // click listener is set.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatesDialog.newInstance(states)
                            .show(activity.getSupportFragmentManager(), "up");
                }
            });
        }
    }

    public static void showStates(@NonNull
                                  StateChangeable changeable, @Nullable
                                  ArrayList<State> states, @Nullable
                                  FragmentActivity activity) {
        // Unlike setStates, the dialog opens at once, before the state is updated.
        if (activity != null && states != null) {
            StatesDialog.newInstance(states)
                    .show(activity.getSupportFragmentManager(), "up");
        }
        checkStates(changeable, states, activity);
    }

    private static void checkStates(@NonNull
                                    StateChangeable changeable, @Nullable
                                    ArrayList<State> states, @Nullable
                                    FragmentActivity activity) {
        // The first element of the list is taken as the current state; a null or empty list
        // changes nothing.
        final State s = (states == null || states.isEmpty()) ? null : states.get(0);
        // Compared with equals; a change is applied, and broadcast, only when the first state
        // differs from the current one.
        if (s != null && !s.equals(changeable.getState())) {
            changeable.setState(s);

            if (activity != null) {
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(activity);
                // The broadcast has only an action and no extras; receivers must read the new
                // state from their own data.
                Intent intent = new Intent("status_changed");
                lbm.sendBroadcast(intent);
            }
        }
    }

    public interface StateChangeable {

        @Nullable
        State getState();
        void setState(State state);
    }
}
