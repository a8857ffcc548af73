/*
 * Turns a server-described Form into a vertical list of views: each field becomes a title or a
 * ValidateControl child, and later calls validate, collect, look up or update those children.
 * Children below validateFormPosition are fixed views that every rebuild keeps, so a caller adds
 * them, calls fixValidatePosition, then may call createForm again and again. Account-select fields
 * are chained to the first one, and the last such field's request key is remembered so getCurrency
 * can read the payment currency. isUpdating is raised while building and clearing; createForm
 * leaves it true, and only clearForm and setUpdating set it false.
 */
package ru.taltavia.faktura.jur.model.forms;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.jur.model.Currency;
import ru.taltavia.faktura.jur.model.Form;
import ru.taltavia.faktura.jur.ui.fragment.FormFragment;
import ru.taltavia.faktura.jur.utils.UiUtils;

public class FormLayout extends LinearLayout {

    /**
     * Index of the first generated child; clearForm removes only children from here on, and
     * isEmpty counts only those.
     */
    private int         validateFormPosition = 0;
    private boolean     isUpdating;
    private String      payReqKey;

    public FormLayout(Context context) {
        super(context);
    }

    public FormLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Records the current child count as the boundary. Views added before this call survive
     * clearForm; views added before a createForm without this call would be removed by the next
     * rebuild.
     */
    public void fixValidatePosition(){
        validateFormPosition = getChildCount();
    }

    /**
     * Always clears the previous form first, so a null fragment, null form or empty field list
     * leaves no generated fields. Throws NoPayAccountsException when exactly two account selectors
     * exist and the first cannot offer two different products.
     */
    public void createForm(@Nullable Form form, FormFragment fragment) throws NoPayAccountsException {
        clearForm();
        if (fragment == null || form == null || form.getFields() == null || form.getFields().isEmpty())
            return;
        isUpdating = true;
        int accountsCount = 0;
        AccountsControl accountsControl = null;
        ValidateControl validateControl;
        for (Field field : form.getFields()) {
            // Null fields or fields without a type are skipped without adding a view.
            if (field == null || field.getType() == null) continue;
            switch (field.getType()) {
                case LABEL:
                    addTitle(field.getName());
                    // Labels become plain titles, so continue skips addAllOptions and the account
                    // handling below.
                    continue;
                case DATE:
                    validateControl = new PeriodControl(getContext());
                    break;
                case COMBOBOX:
                    validateControl = new ComboboxControl(getContext());
                    break;
                case CHECKBOX:
                    validateControl = new CheckboxControl(getContext());
                    break;
                case SEARCH_FIELD:
                    validateControl = new SearchItemControl(getContext());
                    break;
                case MASKED_TEXT:
                    validateControl = new MaskControl(getContext());
                    break;
                case ACCOUNT_SELECT:
                    validateControl = new AccountsControl(getContext());
                    // Overwritten for each account field, so it ends as the last account field's
                    // key.
                    payReqKey = field.getRequestKey();
                    accountsCount++;
                    // The first account control becomes the write-off source; each later one is
                    // set as its related control. With two account fields, the first is write-off
                    // and the second is linked to it.
                    if (accountsControl == null) {
                        accountsControl = (AccountsControl) validateControl;
                        accountsControl.setWriteOff(true);
                    } else {
                        accountsControl.setRelatedControl((AccountsControl) validateControl);
                    }
                    break;
                case SUM:
                    validateControl = new TransferTextboxControl(getContext());
                    break;
                default:
                    validateControl = new TextboxControl(getContext());
                    break;
            }
            addAllOptions(validateControl, field, fragment);
            // Registered with the fragment only after setField and addToLayout have configured it.
            if (validateControl instanceof AccountsControl) {
                AccountsControl accControl = (AccountsControl) validateControl;
                accControl.addToAccountsRequestHelper(fragment);
            }
        }
        // Checked only for exactly two account fields; one or three never throw. accountsControl
        // is non-null here because a count above zero means the first branch ran.
        if (accountsCount == 2 && !accountsControl.hasAtLeastTwoDifferentProducts())
            throw new NoPayAccountsException(getContext().getString(R.string.no_transfer_accounts));
    }

    public void clearForm() {
        isUpdating = true;
        // Walks backward so removing a view never shifts the index of one still to be removed;
        // with 3 fixed and 7 children it removes indices 6, 5, 4, 3.
        for (int i = getChildCount() - 1; i >= validateFormPosition; i--) {
            removeViewAt(i);
        }
        payReqKey = null;
        isUpdating = false;
    }

    /**
     * True when only the fixed views remain.
     */
    public boolean isEmpty() {
        return getChildCount() <= validateFormPosition;
    }

    private void addAllOptions(@Nullable ValidateControl control, Field field, FormFragment fragment) {
        if (control != null) {
            // setField and setFragment run before the control joins the layout.
            control.setField(field);
            control.setFragment(fragment);
            addToLayout(control);
        }
    }

    private void addToLayout(View view) {
        // Controls get 1000 plus the child count before adding, so a control added when 4 children
        // exist gets id 1004; titles use 2000 plus the count after inflating, so the two ranges
        // stay apart while there are fewer than 1000 children.
        view.setId(getChildCount() + 1000);
        addView(view);
    }

    private void addTitle(String title) {
        // Inflating with this layout as root attaches the title, so it is the last child read on
        // the next line.
        inflate(getContext(), R.layout.form_title, this);
        TextView textView = (TextView) getChildAt(getChildCount() - 1);
        textView.setText(title);
        textView.setId(getChildCount() + 2000);
    }

    public boolean isUpdating() {
        return isUpdating;
    }

    public void setUpdating(boolean updating) {
        isUpdating = updating;
    }

    /**
     * Every visible Validate child is checked, not just until the first failure, so each control
     * shows its own error. Walking from bottom to top means the last failure assigned is the
     * topmost one, and that is the child scrolled to.
     */
    public boolean validate() {
        boolean result = true;
        View firstError = null;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && child instanceof Validate) {
                boolean check = ((Validate) child).validateByBtn();
                // Once any check fails, result stays false for the rest of the loop.
                if (!check || !result) result = false;
                else result = true;
                if (!check) {
                    firstError = child;
                }
            }
        }
        scrollToView(firstError);
        return result;
    }

    /**
     * Only visible ValidateControl children with a non-null FieldToServer are included, and the
     * list runs from the bottom of the form to the top.
     */
    @NonNull
    public List<FieldToServer> getFields() {
        List<FieldToServer> result = new ArrayList<>();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && child instanceof ValidateControl) {
                FieldToServer field = ((ValidateControl) child).createFieldToServer();
                if (field != null) {
                    result.add(field);
                }
            }
        }
        return result;
    }

    @Nullable
    public View getChildById(int id) {
        // Searches direct children only; if two share an id, the later child wins.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getId() == id)
                return child;
        }
        return null;
    }

    private void scrollToView(final View child) {
        if (child == null) {
            return;
        }
        // Asks parent scroll containers to bring the child into view, then posts a focus request
        // on the layout so it runs after this request has been handled.
        requestChildFocus(child, child);
        post(new Runnable() {
            @Override
            public void run() {
                requestFocus();
            }
        });
    }

    @Nullable
    public ValidateControl getValidateControl(@Nullable String requestKey) {
        // Empty or null keys never match a control.
        if (TextUtils.isEmpty(requestKey))
            return null;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            Object tag = child.getTag(R.id.tag_req_key);
            if (requestKey.equals(tag)) {
                // Assumes any child tagged with a request key is a ValidateControl.
                return (ValidateControl) child;
            }
        }
        return null;
    }

    /**
     * Acts only when a direct child ValidateControl has focus; focus moves to the layout, the
     * keyboard is hidden on request, and the control's isOnChangeEvent flag is returned. Returns
     * false when no such control is focused.
     */
    public boolean stealNextAction(boolean hideKeyBoard, FragmentActivity activity) {
        View focusChild = getFocusedChild();
        if (focusChild == null || !(focusChild instanceof ValidateControl))
            return false;
        ValidateControl control = (ValidateControl) focusChild;
        if (hideKeyBoard)
            UiUtils.hideKeyboard(activity);
        requestFocus();
        return control.isOnChangeEvent();
    }

    /**
     * Returns null after clearForm, or when the form has no account field.
     */
    public Currency getCurrency() {
        AccountsControl accountsControl = (AccountsControl) getValidateControl(payReqKey);
        return accountsControl != null ? accountsControl.getCurrency() : null;
    }

    public void currencyChange(@Nullable Currency currency) {
        // A null currency is ignored, so every Currency.Host child keeps its current one.
        if (currency == null)
            return;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof Currency.Host) {
                ((Currency.Host) child).setCurrency(currency);
            }
        }
    }

    @Nullable
    public String getValue(@Nullable String requestKey) {
        // Null when the key is empty or no child carries it.
        ValidateControl control = getValidateControl(requestKey);
        if (control == null)
            return null;
        return control.getValue();
    }
}
