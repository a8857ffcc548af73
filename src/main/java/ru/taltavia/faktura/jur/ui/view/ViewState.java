/*
 * Switches one screen area between content, a progress indicator and an empty or error panel, all
 * looked up by id inside a container view. Animated methods fade a view only when its visibility
 * actually changes, while the Immediately variants and state restore set visibility directly.
 * saveState writes flags only for visible views and the constructor reads them back, so an absent
 * key restores as hidden. The empty panel doubles as the error panel, and the retry button and
 * image are toggled to tell the two apart.
 */
package ru.taltavia.faktura.jur.ui.view;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.jur.utils.UiUtils;

public class ViewState implements ViewStateInterface {

	/**
	 * ERROR_TEXT_KEY, ERROR_IMAGE_KEY and ERROR_BTN_KEY are written only while the empty panel is
	 * visible.
	 */
	private static final String CONTENT_KEY = "content_key_visible";
	private static final String EMPTY_KEY = "empty_key_visible";
	private static final String ERROR_TEXT_KEY = "error_text_key";
	private static final String ERROR_BTN_KEY = "error_btn_key_visible";
	private static final String PROGRESS_KEY = "progress_key_visible";
	private static final String ERROR_IMAGE_KEY = "error_img_key";

	/**
	 * Shared by all instances, so every fade uses the same two animation objects.
	 */
	protected static Animation fadeIn = AnimationUtils.loadAnimation(FakturaApp.getContext(), android.R.anim.fade_in);
	protected static Animation fadeOut = AnimationUtils.loadAnimation(FakturaApp.getContext(), android.R.anim.fade_out);
	@NonNull
	protected View container;
	@NonNull
	protected View content;
	@Nullable
	protected View empty;
	@Nullable
	protected View progress;
	@Nullable
	protected View repeatBtn;

	@Nullable
	private TextView emptyText;
	@Nullable
	private ImageView emptyImage;
	@Nullable
	private ProgressBar progressBar;

	/**
	 * The inflated layout is not attached to the container. It becomes this state's container
	 * view, with progress shown at the start.
	 */
	public static ViewState getViewStateForRecycler(@NonNull ViewGroup container, Bundle savedState, @DrawableRes int emptyImage) {
		LayoutInflater inflater = LayoutInflater.from(container.getContext());
		View content = inflater.inflate(R.layout.view_state_recycler_view, container, false);
		return new ViewState(content, savedState, true, emptyImage);
	}

	/**
	 * Same as getViewStateForRecycler, but with the nested empty layout.
	 */
	public static ViewState getViewStateForNestedRecycler(@NonNull ViewGroup container, Bundle savedState, @DrawableRes int emptyImage) {
		LayoutInflater inflater = LayoutInflater.from(container.getContext());
		View content = inflater.inflate(R.layout.view_state_empty_nested, container, false);
		return new ViewState(content, savedState, true, emptyImage);
	}


	public ViewState(@NonNull View container, @Nullable Bundle savedInstanceState, boolean showProgress) {
		this(R.id.content, R.id.progress, R.id.empty, R.id.empty_text, container, savedInstanceState, showProgress, 0);
	}


	public ViewState(@NonNull View container, @Nullable Bundle savedInstanceState, boolean showProgress, @DrawableRes int emptyImage) {
		this(R.id.content, R.id.progress, R.id.empty, R.id.empty_text, container, savedInstanceState, showProgress, emptyImage);
	}

	/**
	 * Only the content view is required. Progress, the empty panel, empty text, the retry button
	 * and the image may be missing, and the visibility methods then skip them.
	 */
	public ViewState(int contentResId, int progressResId, int emptyResId, int emptyTextResId, @NonNull View container,
					 @Nullable Bundle savedInstanceState, boolean showProgress, @DrawableRes int emptyImage) {
		this.container = container;
		content = container.findViewById(contentResId);
		empty = container.findViewById(emptyResId);
		progress = container.findViewById(progressResId);
		if (progress != null) {
			progressBar = (ProgressBar) progress.findViewById(R.id.progress_bar);
			// Keeps the progress overlay drawn above its siblings.
			progress.bringToFront();
		}
		emptyText = (TextView) container.findViewById(emptyTextResId);
		repeatBtn = container.findViewById(R.id.repeat_button);

		if (empty != null) {
			View emptyImg = empty.findViewById(R.id.empty_img);
			if (emptyImg != null) {
				// A negative image id hides the image and leaves emptyImage null, so later calls
				// never show it. Zero keeps the layout's own drawable, and a positive id sets a
				// vector drawable.
				if (emptyImage < 0) {
					emptyImg.setVisibility(View.GONE);
				} else {
					this.emptyImage = (ImageView) emptyImg;
					if (emptyImage > 0) {
						UiUtils.setVectorDrawable(this.emptyImage, emptyImage);
					}
				}
			}
		}

		// On a fresh start only progress is forced visible, and only if requested. The other views
		// keep their layout visibility.
		if (savedInstanceState == null) {
			if (progress != null && showProgress) {
				progress.setVisibility(View.VISIBLE);
			}
			return;
		}
		// Every view gets an explicit state, so a bundle with no flags hides the content as well.
		setAllVisibility(savedInstanceState.getBoolean(CONTENT_KEY) ? View.VISIBLE : View.GONE,
				savedInstanceState.getBoolean(PROGRESS_KEY) ? View.VISIBLE : View.GONE,
				savedInstanceState.getBoolean(EMPTY_KEY) ? View.VISIBLE : View.GONE);
		CharSequence text = savedInstanceState.getCharSequence(ERROR_TEXT_KEY);
		if (emptyText != null) {
			emptyText.setText(text);
		}
		if (repeatBtn != null) {
			repeatBtn.setVisibility(savedInstanceState.getBoolean(ERROR_BTN_KEY) ? View.VISIBLE : View.GONE);
		}
		if (this.emptyImage != null) {
			this.emptyImage.setVisibility(savedInstanceState.getBoolean(ERROR_IMAGE_KEY) ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	@Nullable
	public View getRepeatBtn() {
		return repeatBtn;
	}

	public void setProgressBarColor(@ColorInt int color) {
		if (progressBar != null) {
			Drawable drawable = progressBar.getIndeterminateDrawable();
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@NonNull
	public View getContainer() {
		return container;
	}

	@NonNull
	public View getContent() {
		return content;
	}

	public View getProgressView() {
		return progress;
	}

	public View getEmptyView() {
		return empty;
	}

	public TextView getEmptyTextView() {
		return emptyText;
	}

	public boolean isContentViewVisible() {
		return content.getVisibility() == View.VISIBLE;
	}

	public boolean isEmptyViewVisible() {
		return empty != null && empty.getVisibility() == View.VISIBLE;
	}

	public boolean isProgressViewVisible() {
		return progress != null && progress.getVisibility() == View.VISIBLE;
	}

	public boolean isRepeatBtnVisible() {
		return repeatBtn != null && repeatBtn.getVisibility() == View.VISIBLE;
	}


	public void setContentShow() {
		progressHide();
		emptyHide();
		contentShow();
	}

	public void setContentShowImmediately() {
		setAllVisibility(View.VISIBLE, View.GONE, View.GONE);
	}

	public void setProgressShowImmediately() {
		setAllVisibility(View.GONE, View.VISIBLE, View.GONE);
	}

	public void setEmptyShowImmediately(@StringRes int text) {
		setEmptyShowImmediately(container.getContext().getString(text));
	}

	/**
	 * Shows the empty panel without fading, with the image shown and the retry button hidden, the
	 * same look as setEmptyShow.
	 */
	public void setEmptyShowImmediately(String text) {
		setAllVisibility(View.GONE, View.GONE, View.VISIBLE);
		if (emptyText != null) {
			emptyText.setText(text);
		}
		if (emptyImage != null) {
			emptyImage.setVisibility(View.VISIBLE);
		}
		if (repeatBtn != null) {
			repeatBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Overlays the empty panel on visible content instead of replacing it. The argument is a
	 * string resource id.
	 */
	public void setEmptyShowOnContent(int text) {
		setAllVisibility(View.VISIBLE, View.GONE, View.VISIBLE);
		if (emptyText != null) {
			emptyText.setText(text);
		}
		if (emptyImage != null) {
			emptyImage.setVisibility(View.VISIBLE);
		}
		if (repeatBtn != null) {
			repeatBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Content stays visible with progress over it, without fading.
	 */
	public void setProgressAddImmediately() {
		setAllVisibility(View.VISIBLE, View.VISIBLE, View.GONE);
	}

	public void hideAll() {
		setAllVisibility(View.GONE, View.GONE, View.GONE);
	}

	/**
	 * Error look: the retry button is shown and the image hidden. A zero resource id keeps the
	 * text already shown.
	 */
	public void setErrorShow(int errorText) {
		if (errorText != 0) {
			if (emptyText != null) {
				emptyText.setText(errorText);
			}
		}
		setEmptyShowWithoutText(View.VISIBLE, View.GONE);
	}

	/**
	 * Same error look as setErrorShow(int), but the text is always set.
	 */
	public void setConnectionErrorShow(String errorText) {
		if (emptyText != null) {
			emptyText.setText(errorText);
		}
		setEmptyShowWithoutText(View.VISIBLE, View.GONE);
	}

	/**
	 * Unlike the int overload, this hides both the retry button and the image, leaving only the
	 * text.
	 */
	public void setErrorShow(String errorText) {
		if (emptyText != null) {
			emptyText.setText(errorText);
		}
		setEmptyShowWithoutText(View.GONE, View.GONE);
	}

	/**
	 * Empty look: the image is shown and the retry button hidden. A zero id keeps the current
	 * text.
	 */
	public void setEmptyShow(int errorText) {
		if (errorText != 0) {
			if (emptyText != null) {
				emptyText.setText(errorText);
			}
		}
		setEmptyShowWithoutText(View.GONE, View.VISIBLE);
	}

	public void setEmptyShow(String errorText) {
		if (emptyText != null) {
			emptyText.setText(errorText);
		}
		setEmptyShowWithoutText(View.GONE, View.VISIBLE);
	}

	/**
	 * A positive id replaces the drawable without changing visibility. Zero or a negative id hides
	 * the image.
	 */
	public void setEmptyImage(int resource) {
		if (emptyImage != null) {
			if (resource > 0) {
				UiUtils.setVectorDrawable(emptyImage, resource);
			} else {
				emptyImage.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The parameters are visibility values for the retry button and the image, not the fields of
	 * the same names. The panels then switch with fades: progress and content fade out, and the
	 * empty panel fades in.
	 */
	private void setEmptyShowWithoutText(int repeatBtn, int emptyImage) {
		if (this.repeatBtn != null) {
			this.repeatBtn.setVisibility(repeatBtn);
		}
		if (this.emptyImage != null) {
			this.emptyImage.setVisibility(emptyImage);
		}
		progressHide();
		contentHide();
		emptyShow();
	}

	/**
	 * Appends text as a new paragraph after a blank line. With "Timeout" shown, adding "No
	 * network" gives both messages separated by a blank line, while adding "Timeout" again changes
	 * nothing. The image is hidden in every case where the text is non-empty.
	 */
	public void addErrorText(String text) {
		if (emptyText == null || TextUtils.isEmpty(text)) {
			return;
		}
		String enteredText = emptyText.getText().toString();
		if (TextUtils.isEmpty(enteredText)) {
			emptyText.setText(text);
		} else if (!enteredText.equals(text)) {
			String newText = String.format("%s\n\n%s", enteredText, text);
			emptyText.setText(newText);
		}
		if (emptyImage != null) {
			emptyImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Replaces everything with progress, whereas setProgressAdd leaves the content as it is.
	 */
	public void setProgressShow() {
		emptyHide();
		contentHide();
		progressShow();
	}

	@Override
	public void setProgressAdd() {
		emptyHide();
		progressShow();
	}

	/**
	 * The empty panel is left untouched.
	 */
	@Override
	public void setProgressRemove() {
		progressHide();
		contentShow();
	}

	@Override
	public void progressHide() {
		// The visibility check keeps repeated calls from replaying the fade.
		if (progress != null && progress.getVisibility() == View.VISIBLE) {
			progress.startAnimation(fadeOut);
			progress.setVisibility(View.GONE);
		}
	}

	public void progressShow() {
		if (progress != null && progress.getVisibility() != View.VISIBLE) {
			progress.startAnimation(fadeIn);
			progress.setVisibility(View.VISIBLE);
		}
	}

	public void contentHide() {
		if (content.getVisibility() == View.VISIBLE) {
			content.startAnimation(fadeOut);
			content.setVisibility(View.GONE);
		}
	}

	public void contentShow() {
		if (content.getVisibility() != View.VISIBLE) {
			content.startAnimation(fadeIn);
			content.setVisibility(View.VISIBLE);
		}
	}

	public void emptyHide() {
		if (empty != null && empty.getVisibility() == View.VISIBLE) {
			empty.startAnimation(fadeOut);
			empty.setVisibility(View.GONE);
		}
	}

	public void emptyShow() {
		if (empty != null && empty.getVisibility() != View.VISIBLE) {
			empty.startAnimation(fadeIn);
			empty.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets visibility directly with no animation, and skips the progress or empty view if it is
	 * missing.
	 */
	private void setAllVisibility(int content, int progress, int empty) {
		this.content.setVisibility(content);
		if (this.progress != null) {
			this.progress.setVisibility(progress);
		}
		if (this.empty != null) {
			this.empty.setVisibility(empty);
		}
	}

	@Override
	public void saveState(Bundle outState) {
		// Only true flags are written, and absent keys read back as false on restore.
		if (content.getVisibility() == View.VISIBLE) {
			outState.putBoolean(CONTENT_KEY, true);
		}
		// Text, image and button state are saved only while the empty panel is visible, so a
		// hidden panel restores with no saved text.
		if (empty != null && empty.getVisibility() == View.VISIBLE) {
			outState.putBoolean(EMPTY_KEY, true);
			if (emptyText != null) {
				outState.putCharSequence(ERROR_TEXT_KEY, emptyText.getText());
			}
			if (emptyImage != null && emptyImage.getVisibility() == View.VISIBLE) {
				outState.putBoolean(ERROR_IMAGE_KEY, true);
			}
			if (repeatBtn != null && repeatBtn.getVisibility() == View.VISIBLE) {
				outState.putBoolean(ERROR_BTN_KEY, true);
			}
		}
		if (progress != null && progress.getVisibility() == View.VISIBLE) {
			outState.putBoolean(PROGRESS_KEY, true);
		}
	}
}
