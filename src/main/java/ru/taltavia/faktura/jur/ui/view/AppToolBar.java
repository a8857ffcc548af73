/*
 * Toolbar whose title setters also clear the logo and subtitle, so a new title never keeps the
 * previous screen's extras. setTitles is the way to set a title together with a subtitle.
 */
package ru.taltavia.faktura.jur.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

/**
 * при установке заголовка сбрасывает сабтайтл и логотип
 */
public class AppToolBar extends Toolbar {

    public AppToolBar(Context context) {
        super(context);
    }

    public AppToolBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AppToolBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTitles(CharSequence title, CharSequence subtitle) {
        setTitle(title);
        // super.setSubtitle must come after setTitle, because setTitle clears the subtitle.
        super.setSubtitle(subtitle);
    }

    @Override
    public void setTitle(@StringRes int resId) {
        // Routes through the CharSequence overload so that resource titles also clear the logo and
        // subtitle.
        setTitle(getContext().getString(resId));
    }

    @Override
    public void setTitle(@Nullable CharSequence title) {
        setLogo(null);
        super.setSubtitle(null);
        super.setTitle(title);
    }

}
