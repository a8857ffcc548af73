/*
 * Shared view and resource helpers: color constants and lookups, drawable tinting, keyboard
 * hiding, small layout builders, API-level shims and toolbar margin handling. The color constants
 * are resolved once, when the class loads, through FakturaApp.getContext(), so that context must
 * exist before the class is first used. checkToolbarPadding uses the top fragment to decide
 * whether content sits below an opaque toolbar or under a transparent one. adjustToolbarPadding
 * applies that choice and stores it on the activity so repeated calls do nothing.
 */
package ru.taltavia.faktura.jur.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.ui.FullScreen;
import ru.taltavia.faktura.jur.ui.activity.BaseActivity;
import ru.taltavia.faktura.network.Constants;

public class UiUtils
{
    public static final int ACCENT_COLOR = getColor(R.color.color_accent);
    public static final int ERROR_COLOR = getColor(R.color.red_accept);

    public static final int PRIMARY_TEXT = getColor(R.color.primary_text);
    public static final int SECONDARY_TEXT = getColor(R.color.secondary_text);
    public static final int GRAY_TEXT = getColor(R.color.gray_text);
    public static final int LIGHT_ACCENT_TEXT = getColor(R.color.light_accent_text);

    public static final int TOOLBAR_BG_COLOR = getColor(R.color.toolbar_bg);
    public static final int DIVIDER_COLOR = getColor(R.color.divider_item);
    public static final int TRANSPARENT = getColor(android.R.color.transparent);
    /**
     * A single-slot attribute array that getThemeAttrColor reuses for each lookup.
     */
    private static final int[] TEMP_ARRAY = new int[1];

    public static void hideKeyboard(@Nullable Activity activity)
    {
        if (activity != null)
        {
            View currentFocus = activity.getCurrentFocus();
            // Nothing is hidden when no view has focus, because the window token comes from the
            // focused view.
            if (currentFocus != null)
            {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public static void hideKeyboard(@Nullable Activity activity, @Nullable View view)
    {
        if (activity != null && view != null)
        {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static int getColor(@ColorRes int colorId)
    {
        return ContextCompat.getColor(FakturaApp.getContext(), colorId);
    }

    public static
    @ColorInt
    int getColor(String color, @ColorInt int defColor)
    {
        int intColor;
        try
        {
            // The string is hex RGB and alpha is forced opaque, so "FF0000" becomes 0xFFFF0000. A
            // leading '#', a null string, or eight digits above 7FFFFFFF all fail parsing and give
            // defColor.
            intColor = Integer.parseInt(color, 16);
        }
        catch (NumberFormatException e)
        {
            return defColor;
        }
        return 0xFF000000 | intColor;
    }

    public static Drawable tintDrawableCompat(Drawable drawable, @ColorInt int tint)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            drawable.setTint(tint);
            return drawable;
        }
        else
        {
            // Below Lollipop the drawable is mutated and wrapped into a new object, so callers
            // must use the returned drawable, not the argument.
            drawable = DrawableCompat.wrap(drawable.mutate());
            DrawableCompat.setTint(drawable, tint);
            return drawable;
        }
    }

    public static Drawable tintDrawableStatesCompat(Drawable drawable, @ColorInt int tint)
    {
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        // The first matching spec wins, so the empty (any state) spec comes last.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{android.R.attr.state_pressed},
                new int[]{}};
        // Checked and pressed states take the tint, and every other state takes the toolbar
        // background color.
        int[] colors = new int[]{
                tint,
                tint,
                UiUtils.TOOLBAR_BG_COLOR};
        ColorStateList tintList = new ColorStateList(states, colors);
        DrawableCompat.setTintList(tinted, tintList);
        return tinted;
    }

    public static int getColorByName(String colorName, int defaultColor)
    {
        int id = 0;
        if (!TextUtils.isEmpty(colorName))
        {
            // Looks the name up among color resources of the package named in this call; 0 means
            // no match.
            id = FakturaApp.getContext().getResources().getIdentifier(
                    colorName, "color", "ru.taltavia.faktura.jur.gazneftbank");
        }
        // defaultColor must be a color resource id, not a color value, because both branches go
        // through getColor(int).
        return getColor(id == 0 ? defaultColor : id);
    }

    public static void setColorSchemeResources(@NonNull SwipeRefreshLayout refreshLayout)
    {
        // The refresh spinner cycles through these four colors.
        refreshLayout.setColorSchemeResources(
                R.color.refresh_color_0,
                R.color.refresh_color_1,
                R.color.refresh_color_2,
                R.color.refresh_color_3);
    }

    public static int getImage(String imageName)
    {
        int id = 0;
        if (!TextUtils.isEmpty(imageName))
        {
            id = FakturaApp.getContext().getResources().getIdentifier(
                    imageName, "drawable", "ru.taltavia.faktura.jur.gazneftbank");
        }
        // 0 when the name is empty or no drawable has that name.
        return id;
    }

    public static String formatResourceName(String resourceName)
    {
        if (!TextUtils.isEmpty(resourceName))
        {
            // A name starting with a digit gives null, since resource names cannot start with one.
            // Otherwise ".png" is removed, hyphens become underscores and the name is lowercased,
            // so "Icon-Big.png" gives "icon_big".
            if (Character.isDigit(resourceName.getBytes(Constants.UTF_8)[0])) return null;
            resourceName = resourceName.replace(".png", "").replaceAll("-", "_").toLowerCase();
        }
        return resourceName;
    }

    public static int getTransparentColor(int alpha, int color)
    {
        // Replaces the color's own alpha: alpha 128 with 0xFFFF0000 gives 0x80FF0000.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static void showFormChangedToast(@Nullable Context context)
    {
        if (context != null)
        {
            Toast toast = Toast.makeText(context, R.string.data_form_changed, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    /**
     * Get Activity from given context.
     *
     * @param context Context
     * @return Activity from context
     */
    @Nullable
    public static Activity getActivity(Context context)
    {
        // Unwraps ContextWrapper layers until an Activity appears. An application context, or any
        // base that is not a wrapper, ends the walk with null.
        for (; context instanceof ContextWrapper; context = ((ContextWrapper) context).getBaseContext())
        {
            if (context instanceof Activity) return (Activity) context;
        }
        return null;
    }

    public static LinearLayout getVerticalLL(Context context)
    {
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public static LinearLayout getHorizontalLL(Context context, int topMargin)
    {
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = topMargin;
        layout.setLayoutParams(lp);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    public static View getSpace(Context context, int height)
    {
        View view = new Space(context);
        // Full width and a fixed height in pixels.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        view.setLayoutParams(params);
        return view;
    }

    public static void setBackgroundResource(View view, @DrawableRes int resId)
    {
        // setBackgroundResource replaces the padding with the new drawable's own padding, so the
        // old values are saved here and restored afterwards.
        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();

        view.setBackgroundResource(resId);

        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public static void setBackgroundCompat(View view, Drawable background)
    {
        // setBackground exists only from API 16.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            //noinspection deprecation
            view.setBackgroundDrawable(background);
        else
            view.setBackground(background);
    }

    public static void setVectorDrawable(ImageView imageView, @DrawableRes int resId)
    {
        imageView.setImageDrawable(VectorDrawableCompat.create(imageView.getResources(), resId, null));
    }

    public static void setStyleCompat(@NonNull TextView view, @StyleRes int res)
    {
        // setTextAppearance(int) needs API 23, so older releases use the Context overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            view.setTextAppearance(view.getContext(), res);
        }
        else
        {
            view.setTextAppearance(res);
        }
    }

    /**
     * Adjust toolbar color and root view top margin.
     *
     * @param activity Calling activity
     * @param fragment Top fragment
     */
    public static void checkToolbarPadding(@Nullable BaseActivity activity, @Nullable Fragment fragment)
    {
        if (fragment == null || activity == null) return;
        boolean withTopMargin;
        // Only a FullScreen fragment that reports full screen drops the margin; all others keep
        // it.
        if (fragment instanceof FullScreen && ((FullScreen) fragment).isFullScreen())
        {
            withTopMargin = false;
        }
        else
        {
            withTopMargin = true;
        }
        adjustToolbarPadding(activity, withTopMargin);
    }

    private static void adjustToolbarPadding(@Nullable BaseActivity activity, boolean withTopMargin)
    {
        // Returns early when the activity already has the requested state, so repeated calls do
        // nothing.
        if (activity == null || activity.hasTopMargin() == withTopMargin) return;
        int margin;
        int colorRes;
        if (withTopMargin)
        {
            // With a margin, content starts below an opaque toolbar. Without one, content starts
            // at the top under a transparent toolbar.
            margin = getWindowTopMargin(activity);
            colorRes = R.color.toolbar_bg;
        }
        else
        {
            margin = 0;
            colorRes = android.R.color.transparent;
        }
        View contentFrame = activity.findViewById(R.id.content_frame);
        // The cast requires the content frame's layout params to support margins.
        if (contentFrame != null)
            ((ViewGroup.MarginLayoutParams) contentFrame.getLayoutParams()).setMargins(0, margin, 0, 0);
        activity.getAb().setBackgroundColor(ContextCompat.getColor(activity, colorRes));
        // Stored so the next call with the same value returns early.
        activity.setHasTopMargin(withTopMargin);
    }

    private static int getWindowTopMargin(BaseActivity activity)
    {
        int topMargin = activity.getAb().getHeight();
        // The height is 0 until the toolbar has been laid out, so the fallback sums Metrics values
        // and adds the status bar only from Lollipop on.
        if (topMargin == 0)
        {
            topMargin = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? 0 : Metrics.getStatusBarHeight(activity)) + Metrics.getToolbarBarHeight(activity);
        }
        return topMargin;
    }

    public static Spanned getHtmlFromString(@NonNull String str)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            return Html.fromHtml(str);
        }
        else
        {
            // The overload with flags exists from API 24, and FROM_HTML_MODE_LEGACY gives the same
            // result as the older single-argument call.
            return Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY);
        }
    }

    public static int getThemeAttrColor(Context context, int colorAttr)
    {
        int color = 0;
        TEMP_ARRAY[0] = colorAttr;
        TypedArray ta = context.obtainStyledAttributes(null, TEMP_ARRAY);
        try
        {
            // Gives 0 when the theme does not resolve the attribute, and the finally block
            // recycles the TypedArray even if reading throws.
            color = ta.getColor(0, color);
        }
        finally
        {
            ta.recycle();
        }
        return color;
    }
}
