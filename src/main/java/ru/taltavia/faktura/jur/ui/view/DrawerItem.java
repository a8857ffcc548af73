/*
 * Drawer menu entry inflated from the drawer_item layout, with caption and icon read from the
 * drawerCaption and drawerIcon XML attributes. Its checked state is simply the view's activated
 * state, so activated selectors in the layout react to it. That flag is saved into a Bundle next
 * to the superclass state so it survives recreation.
 */
package ru.taltavia.faktura.jur.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.utils.UiUtils;

/**
 * пункт меню на основе {@link R.layout#drawer_item}
 */
public class DrawerItem extends RelativeLayout {

    /**
     * Kept after init so setTitle can relabel the item later, for example when switching between
     * sign-in and sign-out.
     */
    private TextView title;

    public DrawerItem(Context context) {
        this(context, null);
    }

    public DrawerItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawerItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public DrawerItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * The layout is inflated before findViewById, so title and icon exist. A missing icon passes
     * resource id 0.
     */
    void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.drawer_item, this);
        // Default style arguments are 0, so only values set on the element itself or through its
        // style attribute are read, not the defStyleAttr given to the constructor.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DrawerItem, 0, 0);
        final String text = array.getString(R.styleable.DrawerItem_drawerCaption);
        final int icon = array.getResourceId(R.styleable.DrawerItem_drawerIcon, 0);
        // Recycled only after caption and icon have been copied into locals, since the array must
        // not be read afterwards.
        array.recycle();
        title = (TextView) findViewById(R.id.title);
        title.setText(text);
        final ImageView iconView = (ImageView) findViewById(R.id.icon);
        UiUtils.setVectorDrawable(iconView, icon);
    }

    public void setTitle(@StringRes int resId) {
        title.setText(resId);
    }

    /**
     * Checked is mapped onto activated, the state that drawables and colors can select on.
     */
    public boolean isChecked() {
        return isActivated();
    }

    public void setChecked(boolean checked) {
        setActivated(checked);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        // The superclass state is nested under its own key because the superclass cannot read the
        // wrapping Bundle.
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putBoolean("isChecked", isChecked());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            // Only true is applied, so restoring never clears a check that is already set.
            if (bundle.getBoolean("isChecked")) setChecked(true);
            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }
}
