/*
 * Describes one validation rule as a type, a parameter string and an optional message, and checks
 * input strings against lists of such rules. Rules come from server JSON through parse, from the
 * shared constants or from constructors, and move between components as Parcelables. validate
 * walks a list in order for a given field type and returns the message of the first rule that
 * fails. validateDates does the same for date bounds. Each get...Message helper falls back to a
 * string resource when the rule's message is empty. Subclasses add their own check by overriding
 * specificValidate and using type SPECIFIC.
 */
package ru.taltavia.faktura.jur.model.forms;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.utils.NumberUtils;
import ru.taltavia.faktura.jur.utils.TimeUtils;

@SuppressWarnings("JavaDoc")
public class Validator implements Parcelable {
    protected Validator() {
    }

    protected Validator(ValidatorType type) {
        this.type = type;
    }

    protected Validator(ValidatorType type, @Nullable String value) {
        this.type = type;
        this.value = value;
    }

    public Validator(ValidatorType type, @Nullable String value, String message) {
        this.type = type;
        this.value = value;
        this.message = message;
    }

    /**
     * Reads the value, message and type members. A null json yields a rule with every field null,
     * and an empty or unknown type name becomes REQUIRED through getType.
     */
    protected static Validator parse(JsonObject json) {
        Validator v = new Validator();
        if (json != null) {
            v.value = json.get("value").getAsString();
            v.message = json.get("message").getAsString();
            v.type = ValidatorType.getType(json.get("type").getAsString());
        }
        return v;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order value, message, type name, and the Parcel constructor
        // reads them in the same order. A null type is written as null and read back as REQUIRED.
        dest.writeString(value);
        dest.writeString(message);
        dest.writeString(type == null ? null : type.name());
    }

    private Validator(Parcel src) {
        value = src.readString();
        message = src.readString();
        // CREATOR always builds a plain Validator, so a subclass comes back from a parcel without
        // its specificValidate override.
        type = ValidatorType.getType(src.readString());
    }

    public static final Creator<Validator> CREATOR = new Creator<Validator>() {
        public Validator createFromParcel(Parcel source) {
            return new Validator(source);
        }

        public Validator[] newArray(int size) {
            return new Validator[size];
        }
    };

    private String value;
    private String message;

    private ValidatorType type;

    /**
     * Has no message, so validate reports the default empty-field resource text.
     */
    public static final Validator REQUIRED_VALIDATOR = new Validator(ValidatorType.REQUIRED);

    /**
     * Minimum value 0.01 with no message. Being MINVALUE, it only takes effect for the field types
     * on which validate checks value bounds.
     */
    public static final Validator SUM_VALIDATOR = new Validator(ValidatorType.MINVALUE, "0.01");

    public enum ValidatorType {
        REQUIRED,
        REGEXP,
        MINLENGTH,
        MAXLENGTH,
        MINVALUE,
        MAXVALUE,
        /**
         * Специальная проверка, см. {@link Validator#specificValidate(String)}.
         */
        SPECIFIC;

        /**
         * Matches the exact constant name. A null, empty or unknown name falls back to REQUIRED,
         * so "regexp" in lower case becomes REQUIRED, not REGEXP.
         */
        public static ValidatorType getType(String type) {
            if (TextUtils.isEmpty(type)) {
                return REQUIRED;
            }
            for (ValidatorType t : ValidatorType.values()) {
                if (type.equals(t.toString())) {
                    return t;
                }
            }
            return REQUIRED;
        }

    }

    public ValidatorType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getValue() {
        return value;
    }

    /**
     * Проверка на ошибки с помощью валидатора.
     *
     * @param list  валидаторы, которые необходимо пройти
     * @param str   строка для проверки
     * @param force проверять минимальное и максимальное значение для всех текстовых типов.
     * @return текст первой ошибки
     * @see ValidatorType
     * @see #getRequiredMessage(String, Context)
     * @see #getRegexpMessage(String, Context)
     * @see #getMinLengthMessage(String, int, Context)
     * @see #getMaxLengthMessage(String, int, Context)
     * @see #getMinValueMessage(String, double, Context)
     * @see #getMaxValueMessage(String, double, Context)
     */
    public static String validate(Context context, @Nullable List<Validator> list, @Nullable String str,
                                  @Nullable Field.Type type, boolean force) {
        // With no type or no rules, the input passes and null is returned.
        if (type == null || list == null || list.isEmpty()) {
            return null;
        }
        //Текстовые типы полей, для которых проверяются длина и значение.
        boolean useRequired = type != Field.Type.CHECKBOX;
        boolean useLength = type == Field.Type.TEXTBOX || type == Field.Type.MEMO || type == Field.Type.TEXT
                || type == Field.Type.CURRENCYBOX || type == Field.Type.COUNTERBOX;
        // Value bounds apply to CURRENCYBOX and COUNTERBOX always, and to the other text types
        // only with force. For example, TEXT with force false skips MINVALUE and MAXVALUE.
        // CHECKBOX ignores REQUIRED, and MOBILEBOX gets only REGEXP among the text checks.
        boolean useValue = useLength && (force || type == Field.Type.CURRENCYBOX || type == Field.Type.COUNTERBOX);
        boolean useRegexp = useLength || type == Field.Type.MOBILEBOX;
        // Rules are checked in list order and the first failure is returned at once, so the order
        // of the list decides which message the user sees.
        for (Validator validator : list) {
            switch (validator.getType()) {
                case SPECIFIC:
                    String error = validator.specificValidate(str);
                    if (!TextUtils.isEmpty(error)) {
                        return error;
                    }
                    break;
                case REQUIRED:
                    if (useRequired && TextUtils.isEmpty(str)) {
                        return getRequiredMessage(validator.getMessage(), context);
                    }
                    break;
                case REGEXP:
                    if (useRegexp) {
                        // Null input is treated as empty, so an empty field is still matched
                        // against the pattern. String.matches needs the whole string to match, and
                        // a pattern that does not compile is skipped.
                        if (str == null) {
                            str = "";
                        }
                        try {
                            if (!str.matches(validator.getValue())) {
                                return getRegexpMessage(validator.getMessage(), context);
                            }
                        } catch (PatternSyntaxException ignored) {
                            //некорректный regexp пропускается.
                        }
                    }
                    break;
                case MINLENGTH:
                    if (useLength) {
                        // If the limit cannot be parsed, it stays Integer.MIN_VALUE and only null
                        // input fails. Example: with limit "3", the input "ab" has length 2, which
                        // is less than 3, so the min-length message is returned.
                        int length = Integer.MIN_VALUE;
                        try {
                            length = Integer.valueOf(validator.getValue());
                        } catch (NumberFormatException ignored) {
                        }
                        if (str == null || str.length() < length) {
                            return getMinLengthMessage(validator.getMessage(), length, context);
                        }
                    }
                    break;
                case MAXLENGTH:
                    if (useLength) {
                        // If the limit cannot be parsed, it stays Integer.MAX_VALUE and no input
                        // fails. Null input always passes this check.
                        int length = Integer.MAX_VALUE;
                        try {
                            length = Integer.valueOf(validator.getValue());
                        } catch (NumberFormatException ignored) {
                        }
                        if (str != null && str.length() > length) {
                            return getMaxLengthMessage(validator.getMessage(), length, context);
                        }
                    }
                    break;
                case MINVALUE:
                    if (useLength) {
                        // An unparsable bound falls back to -Double.MAX_VALUE. When value checks
                        // are on, input that NumberUtils.parseDouble returns as null also fails
                        // here.
                        double minValue = -Double.MAX_VALUE;
                        try {
                            minValue = Double.valueOf(validator.getValue());
                        } catch (NumberFormatException ignored) {
                        }
                        Double num = NumberUtils.parseDouble(str, null);
                        if (useValue && (num == null || num < minValue)) {
                            return getMinValueMessage(validator.getMessage(), minValue, context);
                        }
                    }
                    break;
                case MAXVALUE:
                    if (useLength) {
                        // Input that cannot be read as a number passes. Example: with bound "3"
                        // and input read as 5, 5 is greater than 3, so the message shows the bound
                        // as "3.0".
                        double maxValue = Double.MAX_VALUE;
                        try {
                            maxValue = Double.valueOf(validator.getValue());
                        } catch (NumberFormatException ignored) {
                        }
                        Double num = NumberUtils.parseDouble(str, null);
                        if (useValue && num != null && num > maxValue) {
                            return getMaxValueMessage(validator.getMessage(), maxValue, context);
                        }
                    }
                    break;
                default:
            }
        }
        return null;
    }

    /**
     * Only MINVALUE and MAXVALUE are checked, for any field type. Both the bound and the input go
     * through TimeUtils.parseDateFromServer, and a null from either skips that rule, so unparsable
     * input passes.
     */
    public static String validateDates(Context context, @Nullable List<Validator> list, @Nullable String str) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        for (Validator validator : list) {
            switch (validator.getType()) {
                case MINVALUE:
                    Date min = null;
                    Date date = null;
                    try {
                        min = TimeUtils.parseDateFromServer(validator.getValue());
                        date = TimeUtils.parseDateFromServer(str);
                    } catch (NumberFormatException ignored) {
                    }
                    if (date != null && min != null && date.before(min)) {
                        // Reports the bound string exactly as the rule holds it, not a formatted
                        // date.
                        return getMinValueMessage(validator.getMessage(), validator.getValue(), context);
                    }
                    break;
                case MAXVALUE:
                    Date max = null;
                    Date date1 = null;
                    try {
                        max = TimeUtils.parseDateFromServer(validator.getValue());
                        date1 = TimeUtils.parseDateFromServer(str);
                    } catch (NumberFormatException ignored) {
                    }
                    if (max != null && date1 != null && date1.after(max)) {
                        return getMaxValueMessage(validator.getMessage(), validator.getValue(), context);
                    }
                    break;
                default:
            }
        }
        return null;
    }

    /**
     * Сообщение для REQUIRED валидатора.
     *
     * @param message строка; пустая для стандартного.
     * @param context текущий контекст.
     * @return сформированная строка.
     */
    public static String getRequiredMessage(String message, Context context) {
        // A null or empty message selects the empty-field resource; the same fallback holds for
        // every message helper below.
        return TextUtils.isEmpty(message) ? context.getString(R.string.empty_field) : message;
    }

    /**
     * Сообщение для REGEXP валидатора.
     *
     * @param message строка; пустая для стандартного.
     * @param context текущий контекст.
     * @return сформированная строка.
     */
    public static String getRegexpMessage(String message, Context context) {
        return TextUtils.isEmpty(message)
                ? context.getString(R.string.check_value)
                : message;
    }

    /**
     * Сообщение для MINLENGTH валидатора.
     *
     * @param message строка; пустая для стандартного.
     * @param value   минимальное значение.
     * @param context текущий контекст.
     * @return сформированная строка.
     */
    public static String getMinLengthMessage(String message, int value, Context context) {
        // The default resource receives the limit as its format argument; the max-length helper
        // below does the same.
        return TextUtils.isEmpty(message)
                ? context.getString(R.string.length_should_not_be_less_then, value)
                : message;
    }

    /**
     * Сообщение для MAXLENGTH валидатора.
     *
     * @param message строка; пустая для стандартного.
     * @param value   максимальное значение.
     * @param context текущий контекст.
     * @return сформированная строка.
     */
    public static String getMaxLengthMessage(String message, int value, Context context) {
        return TextUtils.isEmpty(message)
                ? context.getString(R.string.length_should_be_less_then, value)
                : message;
    }

    /**
     * Сообщение для MINVALUE валидатора.
     *
     * @param message строка; пустая для стандартного.
     * @param value   минимальное значение.
     * @param context текущий контекст.
     * @return сформированная строка.
     */
    public static String getMinValueMessage(String message, double value, Context context) {
        // The double overloads convert with String.valueOf, so a bound of 100 is shown as "100.0"
        // and 0.01 as "0.01".
        return getMinValueMessage(message, String.valueOf(value), context);
    }

    public static String getMinValueMessage(String message, String value, Context context) {
        return TextUtils.isEmpty(message)
                ? context.getString(R.string.value_should_not_be_less_then, value)
                : message;
    }

    /**
     * Сообщение для MAXVALUE валидатора.
     *
     * @param message строка; пустая для стандартного.
     * @param value   максимальное значение.
     * @param context текущий контекст.
     * @return сформированная строка.
     */
    public static String getMaxValueMessage(String message, double value, Context context) {
        return getMaxValueMessage(message, String.valueOf(value), context);
    }

    public static String getMaxValueMessage(String message, String value, Context context) {
        return TextUtils.isEmpty(message)
                ? context.getString(R.string.value_should_be_less_then, value)
                : message;
    }

    /**
     * Спецвалидация, переопределяется в дочерних классах под нужды.
     *
     * @param str строка для проверки
     * @return пустое для отсутствия ошибок
     */
    protected String specificValidate(String str) {
        // A null or empty result means no error, since validate tests it with TextUtils.isEmpty.
        return null;
    }

}
