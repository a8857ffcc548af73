/*
 * Shows a chosen date or date range as text and opens a RangePickerDialog when tapped. A DATE
 * field switches to single-date mode: hideDayForPeriod is set, dateUntil is dropped, and the value
 * is formatted with the field's date format or a TimeUtils default. setDefValues switches to range
 * mode with both calendars, and the value becomes "since#until" in server format. Picks from the
 * dialog or setDates update the calendars and text, fire onChangeEvent and are forwarded to an
 * optional listener.
 */
package ru.taltavia.faktura.jur.model.forms;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.utils.TimeUtils;
import ru.taltavia.faktura.rangepicker.RangePickerDialog;

public class PeriodControl extends ValidateControl implements View.OnClickListener, RangePickerDialog.OnDateSetListener {
    private View container;
    private TextView value;
    private RangePickerDialog.OnDateSetListener listener;
    private Calendar dateSince;
    private Calendar dateUntil;
    private boolean hideDayForPeriod = false;
    /**
     * Set only for a DATE field with a non-empty date format, parsed in Locale.ENGLISH; otherwise
     * TimeUtils formats are used.
     */
    private SimpleDateFormat SERVER_FORMAT;


    public PeriodControl(Context context) {
        this(context, null);
    }

    public PeriodControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PeriodControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void findViews() {
        container = findViewById(R.id.container);
        value = (TextView) findViewById(R.id.value);
        // Both calendars start at the current time so range mode has values before any default is
        // set.
        dateSince = new GregorianCalendar();
        dateUntil = new GregorianCalendar();
    }

    @Override
    public void setField(Field field) {
        // A null dateUntil marks single-date mode for getValue, validate, onClick and the setters.
        if (field.getType() == Field.Type.DATE) {
            dateUntil = null;
            hideDayForPeriod = true;
            String format = field.getDateFormat();
            if (!TextUtils.isEmpty(format))
                SERVER_FORMAT = new SimpleDateFormat(format, Locale.ENGLISH);
        }
        super.setField(field);
    }

    @Override
    public void setDefValue(@Nullable String defValue) {
        this.defValue = defValue;
        // Outside single-date mode the default is only stored. An unparsable date leaves the text
        // unchanged.
        if (!hideDayForPeriod) return;
        Date date = null;
        if (SERVER_FORMAT != null)
            date = TimeUtils.parseWithFormat(SERVER_FORMAT, defValue);
        else
            date = TimeUtils.parseDateMonthTime(defValue);
        if (date != null) {
            dateSince.setTime(date);
            String periodName = RangePickerDialog.getNameForPeriod(getContext(), hideDayForPeriod, dateSince, dateUntil);
            value.setText(periodName);
        }
    }

    /**
     * Switches to range mode and always creates a new dateUntil. A missing or unparsable since
     * becomes now; a missing or unparsable until becomes now plus one month, and in December the
     * lenient calendar rolls that into January of the next year.
     */
    public void setDefValues(@Nullable String since, @Nullable String until) {
        hideDayForPeriod = false;
        Date dateSince = since == null ? null : TimeUtils.parseDateFromServer(since);
        this.dateSince.setTime(dateSince == null ? new Date() : dateSince);

        Date dateUntil = until == null ? null : TimeUtils.parseDateFromServer(until);
        this.dateUntil = new GregorianCalendar();
        if (dateUntil == null) {
            Calendar calendar = this.dateUntil;
            calendar.setTime(new Date());
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
        } else {
            this.dateUntil.setTime(dateUntil);
        }

        String periodName = RangePickerDialog.getNameForPeriod(getContext(), hideDayForPeriod, this.dateSince, this.dateUntil);
        value.setText(periodName);
    }

    public void setDates(Date since, Date until) {
        // Does nothing unless both dates are given; in single-date mode until does not change any
        // calendar but is still passed to the listener.
        if (since == null || until == null)
            return;
        dateSince.setTimeInMillis(since.getTime());
        if (dateUntil != null)
            dateUntil.setTimeInMillis(until.getTime());
        String periodName = RangePickerDialog.getNameForPeriod(getContext(), hideDayForPeriod, dateSince, dateUntil);
        value.setText(periodName);
        onChangeEvent();
        if (listener != null)
            listener.onDateSet(periodName, since.getTime(), until.getTime());
    }

    public void setListener(RangePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    public Date getPeriodBegin() {
        return dateSince == null ? null : dateSince.getTime();
    }

    public Date getPeriodEnd() {
        return dateUntil == null ? null : dateUntil.getTime();
    }

    @Override
    protected void setReadOnly(boolean isReadOnly) {
        if (isReadOnly) {
            value.setEnabled(false);
            divider.setVisibility(GONE);
            findViewById(R.id.calendar_btn).setVisibility(GONE);
        } else {
            container.setOnClickListener(this);
        }
    }

    private Date[] getDefault(@Nullable String defValue) {
        // Splits "since#until" into two dates; an empty string, or an empty part, leaves that
        // entry null.
        Date[] dates = new Date[2];
        if (TextUtils.isEmpty(defValue)) return dates;
        String[] split = defValue.split("#");
        if (split.length > 0) {
            dates[0] = TextUtils.isEmpty(split[0]) ? null : TimeUtils.parseDateFromServer(split[0]);
            if (split.length > 1 && !TextUtils.isEmpty(split[1])) {
                dates[1] = TimeUtils.parseDateFromServer(split[1]);
            }
        }
        return dates;
    }

    @Override
    public String getValue() {
        String valueStr = value.getText().toString();
        // Empty text means nothing chosen yet, so null is returned even though the calendars hold
        // dates.
        if (TextUtils.isEmpty(valueStr)) return null;
        StringBuilder result;
        Date date = dateSince.getTime();
        // Single-date mode uses SERVER_FORMAT or TimeUtils.formatDateMonth; range mode uses server
        // format for both ends, joined by '#'.
        if (hideDayForPeriod) {
            result = new StringBuilder(SERVER_FORMAT != null ? SERVER_FORMAT.format(date) : TimeUtils.formatDateMonth(date));
        } else {
            result = new StringBuilder(TimeUtils.formatServerDate(date));
        }
        if (dateUntil == null) return result.toString();
        return result.append("#").append(TimeUtils.formatServerDate(dateUntil.getTime())).toString();
    }

    @Override
    protected boolean isReadOnly() {
        return !value.isEnabled();
    }

    @Override
    public boolean validate() {
        // Hidden or read-only controls always pass.
        if (!checkValidators()) return true;
        String s = getValue();
        String errorText = Validator.validate(getContext(), validators, s, Field.Type.DATE, false);
        if (!TextUtils.isEmpty(errorText)) {
            showError(errorText);
            return false;
        } else if (s != null) {
            if (dateUntil != null) {
                // A range ending before it starts fails with check_value; equal start and end
                // pass.
                if (dateUntil.before(dateSince)) {
                    showError(getContext().getString(R.string.check_value));
                    return false;
                }
            }
        }
        hideError();
        return true;
    }

    @Override
    protected boolean checkValidators() {
        return !isReadOnly() && getVisibility() == View.VISIBLE;
    }

    @Override
    public void onDateSet(String period, long dateSince, long dateUntil) {
        value.setText(period);
        this.dateSince.setTimeInMillis(dateSince);
        // In single-date mode the end time from the dialog is not stored.
        if (this.dateUntil != null)
            this.dateUntil.setTimeInMillis(dateUntil);

        onChangeEvent();
        if (listener != null) {
            listener.onDateSet(period, dateSince, dateUntil);
        }
    }

    @Override
    public void onClick(View v) {
        // -1 tells the dialog there is no preselected date; dateUntil == null is passed as the
        // single-date flag, and the dialog is shown in the host fragment's child fragment manager.
        boolean hasVal = getValue() != null;
        long since = hasVal ? dateSince.getTimeInMillis() : -1;
        long until = hasVal && dateUntil != null ? dateUntil.getTimeInMillis() : -1;
        RangePickerDialog.newInstance(this, hideDayForPeriod, dateUntil == null, true, since, until)
                .show(fragment.getChildFragmentManager(), "up");
    }

    @Override
    protected int getLayout() {
        return R.layout.form_date;
    }
}
