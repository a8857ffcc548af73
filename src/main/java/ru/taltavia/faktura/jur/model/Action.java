/*
 * Lists the actions that can be applied to a document. Each carries string resources for its
 * button name, result title and result message, plus an icon resource, where 0 stands for no
 * resource. Account.getAvailableAction picks SEND, SIGN or NONE for an account. The static lookups
 * turn a numeric code or a constant name back into a value.
 */
package ru.taltavia.faktura.jur.model;

import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import ru.taltavia.faktura.jur.R;

/**
 * Действия над документом, название, иконка, тексты сообщений
 */
public enum Action {
	SEND(R.string.action_send, R.string.order_sent_title, R.string.order_sent, R.drawable.ic_status_in_process),
	SIGN(R.string.action_sign, R.string.order_signed_title, R.string.order_signed, R.drawable.ic_status_signed),
	/**
	 * SAVE and NONE have icon 0, so getIcon returns 0 for them; NONE also has a name of 0.
	 */
	SAVE(R.string.action_save, R.string.order_saved_title, R.string.order_saved, 0),
	DELETE(R.string.action_delete, R.string.order_deleted_title, R.string.order_deleted, R.drawable.ic_action_delete),
	COPY(R.string.action_copy, R.string.order_sent_title, R.string.order_sent, R.drawable.ic_action_copy),
	EDIT(R.string.action_edit, R.string.order_sent_title, R.string.order_sent, R.drawable.ic_status_signed),
	REVOKE(R.string.action_revoke, R.string.order_sent_title, R.string.order_revoked, R.drawable.ic_action_revoke),
	NONE(0, R.string.ab_title, R.string.doc_complete, 0);

	public static final String KEY = "confirmed_action_key";
	private static final int CAN_SIGN_CODE = 0;
	private static final int CAN_SEND_CODE = 1;

	@StringRes
	private int name, title, message;
	@DrawableRes
	private int icon;

	Action(@StringRes int name, @StringRes int title, @StringRes int message, @DrawableRes int icon) {
		this.name = name;
		this.title = title;
		this.message = message;
		this.icon = icon;
	}

	@StringRes
	public int getName() {
		return name;
	}

	public int getTitle() {
		return title;
	}

	public int getMessage() {
		return message;
	}

	public int getIcon() {
		return icon;
	}

	/**
	 * Code 1 gives SEND, 0 gives SIGN and anything else gives NONE, so the result is never null.
	 */
	public static Action getActionByCode(int code) {
		switch (code) {
			case CAN_SEND_CODE:
				return Action.SEND;
			case CAN_SIGN_CODE:
				return Action.SIGN;
			default:
				return Action.NONE;
		}
	}

	@Nullable
	public static Action getActionByName(String action) {
		if (TextUtils.isEmpty(action)) {
			return null;
		}
		for (Action value : values()) {
			if (action.equals(value.toString())) {
				return value;
			}
		}
		return null;
	}
}
