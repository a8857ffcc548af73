/*
 * Static helpers that animate a view's alpha, rotation, height and top margin, morph the action
 * bar's drawer icon, and interpolate linearly. fade and resizeHeight stop themselves from
 * restarting by storing a marker in the view's plain tag. They therefore share that tag with each
 * other and with any other use of View.setTag(Object). Durations are the platform's short, medium
 * and long animation times, read when the class loads through FakturaApp.getContext().
 */
package ru.taltavia.faktura.jur.ui.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

import ru.taltavia.faktura.jur.utils.FakturaApp;

public class AnimUtils {
	public static final float UP_ANGLE = 180f;
	public static final float DOWN_ANGLE = 0f;
	public static final Interpolator ACCELERATE_DECELERATE_INTERPOLATOR = new AccelerateDecelerateInterpolator();
	/**
	 * Read once at class load, so FakturaApp.getContext() must already return a context by then.
	 */
	public static final long SHORT_DURATION = FakturaApp.getContext().getResources()
			.getInteger(android.R.integer.config_shortAnimTime);
	public static final long MEDIUM_DURATION = FakturaApp.getContext().getResources()
			.getInteger(android.R.integer.config_mediumAnimTime);
	public static final long LONG_DURATION = FakturaApp.getContext().getResources()
			.getInteger(android.R.integer.config_longAnimTime);

	// view tags marking an animation in progress
	private static final int RUNNING = 10;
	private static final int FADE_IN = 100;
	private static final int FADE_OUT = 200;

	//appear
	public static void appearWithAnimationAlpha(View view) {
		// Setting alpha to zero first makes the fade-in cover the full range whatever the current
		// alpha.
		view.setAlpha(0f);
		fade(view, false, false, MEDIUM_DURATION);
	}

	//fade

	public static void fade(final View view, final boolean isFadeOut) {
		fade(view, isFadeOut, false, SHORT_DURATION);
	}

	public static void fade(final View view, final boolean isFadeOut, final boolean changeVisibility, long duration) {
		final int tag = isFadeOut? FADE_OUT: FADE_IN;
		// A second call in the same direction while one is running is ignored; a call in the
		// opposite direction replaces it and starts from the current alpha.
		if (view.getTag() != null && view.getTag().equals(tag)) return;
		final float currentAlpha = view.getAlpha();
		// Example: fading in from alpha 0.4 gives diff 0.6, so at half time alpha is 0.7.
		final float diff = (isFadeOut?0f:1f) - currentAlpha;
		if (changeVisibility) view.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				view.setAlpha(currentAlpha + diff * interpolatedTime);
				// On the last frame the marker is cleared and, if requested, the view is hidden
				// after a fade-out or left visible after a fade-in.
				if (interpolatedTime == 1) {
					view.setTag(null);
					if (changeVisibility) view.setVisibility(isFadeOut?View.GONE:View.VISIBLE);
				}
			}
		};
		a.setDuration(duration);
		view.startAnimation(a);
		view.setTag(tag);
	}

	//rotate

	public static void rotate(View v, boolean expand) {
		rotate(v, expand, MEDIUM_DURATION);
	}

	public static void rotate(View v, boolean expand, long duration) {
		// Always runs between 0 and 180 degrees from a fixed start angle, not from the current
		// rotation.
		ObjectAnimator.ofFloat(v, "rotation", expand?DOWN_ANGLE:UP_ANGLE, expand?UP_ANGLE:DOWN_ANGLE)
				.setDuration(duration)
				.start();
	}

	//resize

	public static void animateHeight(final View view, final int fromHeight, final int toHeight) {
		ValueAnimator anim = ValueAnimator.ofInt(fromHeight, toHeight);
		anim.setDuration(SHORT_DURATION);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				// Each frame writes the pixel height into the layout params and requests a layout
				// pass; there is no tag guard, so overlapping calls both run.
				view.getLayoutParams().height = (Integer) valueAnimator.getAnimatedValue();
				view.requestLayout();
			}
		});
		anim.start();
	}

	public static void resizeHeight(@NonNull final View view, final int toHeight, @Nullable Callback callback) {
		// Ignores calls while a resize started here is still running; the start height is the
		// view's last measured height.
		if (view.getTag() != null && view.getTag().equals(RUNNING)) return;
		view.setTag(RUNNING);
		view.startAnimation(getResizeHeightAnimation(view, view.getMeasuredHeight(), toHeight, MEDIUM_DURATION, callback));
	}

	/**
	 * Unlike the overload above, this one has no running check and always restarts from the given
	 * height.
	 */
	public static void resizeHeight(@NonNull final View view, final int fromHeight, final int toHeight, @Nullable Callback callback) {
		// The tag lets the final step run.
		view.setTag(RUNNING);
		view.startAnimation(getResizeHeightAnimation(view, fromHeight, toHeight, MEDIUM_DURATION, callback));
	}

	public static Animation getResizeHeightAnimation(@NonNull final View view, final int fromHeight, final int toHeight, long duration, @Nullable Callback callback) {
		int targetHeight = toHeight;
		// MATCH_PARENT and WRAP_CONTENT are not pixel sizes, so the view is measured at its width
		// (to the parent's height, or unbounded) to get a pixel target to animate toward.
		if (toHeight == ViewGroup.LayoutParams.MATCH_PARENT ||
				toHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
			view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
					toHeight == ViewGroup.LayoutParams.MATCH_PARENT
							? View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getHeight(), View.MeasureSpec.EXACTLY)
							: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			targetHeight = view.getMeasuredHeight();
		}
		// Example: from 100 px toward a measured 300 px, diff is 200, so the height is 200 px at
		// half time.
		final int diff = targetHeight - fromHeight;
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				view.getLayoutParams().height = fromHeight + (int) (diff * interpolatedTime);
				view.requestLayout();
				// The last frame restores the requested toHeight, which may be MATCH_PARENT or
				// WRAP_CONTENT, so the view keeps sizing to its parent or content. This step and
				// the callback happen only while the view tag is non-null.
				if (interpolatedTime == 1 && view.getTag() != null) {
					view.getLayoutParams().height = toHeight;
					view.setTag(null);
					if (callback != null) callback.onAnimationEnded();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		a.setDuration(duration);
		return a;
	}

	public static Animation getResizeMarginTop(@NonNull final View view, final int from, final int to, long duration, @Nullable Callback callback) {
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		// Returns null when the layout params carry no margins, so callers must check before
		// starting the animation.
		if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) return null;
		final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
		// The margin jumps to from as soon as the animation is built, before it starts.
		params.topMargin = from;
		final int diff = to - from;
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				params.topMargin = from + (int) (diff * interpolatedTime);
				view.requestLayout();
				// The last frame snaps to the exact target because the int cast may truncate
				// earlier steps; no tag is checked here.
				if (interpolatedTime == 1) {
					params.topMargin = to;
					if (callback != null) callback.onAnimationEnded();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		a.setDuration(duration);
		return a;
	}

	static public void changeMenuIcon(final boolean isToggled, final DrawerLayout drawerLayout, final ActionBarDrawerToggle drawerToggle, final ActionBar ab, boolean instantly) {
		// Without animation, the drawer indicator shows when toggled and the up button shows
		// otherwise.
		if (instantly) {
			drawerToggle.setDrawerIndicatorEnabled(isToggled);
			ab.setDisplayHomeAsUpEnabled(!isToggled);
			return;
		}
		// The slide offset runs from 1 to 0 when toggled and from 0 to 1 otherwise;
		// ActionBarDrawerToggle draws offset 0 as the hamburger and 1 as the arrow.
		ValueAnimator anim = ValueAnimator.ofFloat(isToggled?1:0, isToggled?0:1);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				float slideOffset = (Float) valueAnimator.getAnimatedValue();
				drawerToggle.onDrawerSlide(drawerLayout, slideOffset);
			}
		});
		// When toggled, the indicator is switched on first so the icon is seen morphing back;
		// otherwise it stays on during the run and the up button takes over at the end.
		if (isToggled) {
			ab.setDisplayHomeAsUpEnabled(false);
			drawerToggle.setDrawerIndicatorEnabled(true);
		} else {
			anim.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) { }

				@Override
				public void onAnimationEnd(Animator animator) {
					drawerToggle.setDrawerIndicatorEnabled(false);
					ab.setDisplayHomeAsUpEnabled(true);
				}

				@Override
				public void onAnimationCancel(Animator animator) { }

				@Override
				public void onAnimationRepeat(Animator animator) { }
			});
		}
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(MEDIUM_DURATION);
		anim.start();
	}

	public static int lerp(int min, int max, float fraction) {
        // Example: lerp(10, 20, 0.25f) is 10 + round(2.5) = 13.
        return min + Math.round(fraction * (max - min));
    }

    public static float lerp(float min, float max, float fraction) {
        // Example: lerp(0f, 8f, 0.25f) is 2.
        return min + fraction * (max - min);
    }

    public interface Callback {
    	/**
    	 * Called on the last frame of a margin animation, and of a height animation only when its
    	 * tag-gated final step runs.
    	 */
    	void onAnimationEnded();
	}
}
