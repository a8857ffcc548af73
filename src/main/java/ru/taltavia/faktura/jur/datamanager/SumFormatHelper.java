/*
 * Formats a money amount in a text field: groups integer digits in threes with spaces, caps the
 * integer part at 14 digits and the fraction at a given length, and keeps the cursor in place
 * after reformatting. change rewrites a TextView's text for one of three actions and returns the
 * net count of characters it inserted. edit calls change while the user types and moves the cursor
 * by the difference between that result and the offset passed in.
 */
package ru.taltavia.faktura.jur.datamanager;

import android.text.Editable;
import android.widget.EditText;
import android.widget.TextView;

public class SumFormatHelper {
    public static final int INTEGER_PART_LENGTH = 14;
    /**
     * Fourteen digits need four separating spaces, so 12 345 678 901 234 is 18 characters long.
     */
    public static final int INTEGER_PART_LENGTH_WITH_SPACES = INTEGER_PART_LENGTH + 4;
    /**
     * ENTERING keeps leading zeros and a bare trailing point; ADD_NULLS and REMOVE_NULLS both
     * strip leading zeros, then pad or trim the fraction.
     */
    public static final int ENTERING = 0;
    public static final int ADD_NULLS = 1;
    public static final int REMOVE_NULLS = 2;

    public static void edit(EditText editText, int maxDecLength, int spaceOffset) {
        Editable editable = editText.getText();
        int pos = editText.getSelectionEnd();
        int length = editable.length();
        if (pos >= 1) {
            char symBeforeCursor = editable.charAt(pos - 1);

            // A point with more than maxDecLength characters after it is removed, and the cursor
            // steps back one.
            if (symBeforeCursor == '.' && pos < length - maxDecLength) {
                editable.delete(pos - 1, pos);
                pos--;
            }
        }
        // Subtracting the caller's offset leaves only the shift this pass adds to the cursor.
        spaceOffset = change(editText, SumFormatHelper.ENTERING, maxDecLength) - spaceOffset;
        // When the cursor sits at the point in the current text past 18 characters, it is pulled
        // back to 18, the end of a full grouped integer part.
        int indexOfDecimal = pos == editable.toString().indexOf(".") && pos > INTEGER_PART_LENGTH_WITH_SPACES ?
                INTEGER_PART_LENGTH_WITH_SPACES : pos;
        pos = indexOfDecimal + spaceOffset;
        // Clamped to the text bounds so setSelection does not throw.
        pos = Math.max(0, Math.min(pos, editText.length()));
        editText.setSelection(pos);
    }

    public static int change(TextView textView, int action, int maxDecLength) {
        // Spaces from an earlier pass are removed before reformatting.
        String text = textView.getText().toString().replace(" ", "");
        if (text.length() == 0) return 0;
        int spaceOffset = 0;
        if (action != ENTERING) {
            // A zero is stripped unless it is the only character or stands directly before the
            // point, so 007.5 becomes 7.5 and 00.5 becomes 0.5; each removed zero lowers the
            // offset by one.
            while (text.startsWith("0") && text.length() != 1 && !text.startsWith(".", 1)) {
                text = text.subSequence(1, text.length()).toString();
                spaceOffset--;
            }
        }
        int pointIndex = text.indexOf(".");
        // Integer digits beyond the fourteenth are dropped.
        StringBuilder result = new StringBuilder(text.subSequence(0, Math.min(INTEGER_PART_LENGTH,
                pointIndex == -1 ? text.length() : pointIndex)));
        //Добавляем пробелы между разрядами целой части
        int add = result.length() % 3;
        // The first group takes length % 3 digits, or 3 when that is 0, then a space goes in every
        // fourth position; 1234567 gives 7 % 3 = 1 and becomes 1 234 567 with two spaces.
        add = add == 0 ? 3 : add;
        while (add < result.length()) {
            result.insert(add, " ");
            spaceOffset++;
            add += 4;
        }
        //Если максимальная длина копейки > 0 и целая часть пуста - добавляем 0
        if (maxDecLength > 0) {
            if (result.length() == 0) {
                result.append("0");
                spaceOffset++;
            }
        }
        String right = "";
        if (pointIndex > -1 && maxDecLength > 0) {
            //Добавляем копейки
            pointIndex++;
            // At most maxDecLength characters after the point are kept; with maxDecLength 2, 5.678
            // keeps 67.
            right = text.subSequence(pointIndex, Math.min(pointIndex + maxDecLength, text.length())).toString();
        }

        //В зависимости от действия обрабатываем копейки
        switch (action) {
            case REMOVE_NULLS:
                //удаляем ничего не значащие нули
                while (right.endsWith("0") && right.length() > 0) {
                    right = right.subSequence(0, right.length() - 1).toString();
                }
                break;
            case ADD_NULLS:
                int size = right.length();
                //Добавляет нужное количество 0
                for (int i = size; i < maxDecLength; i++) {
                    right = right.concat("0");
                }
        }

        // While entering, a point with no digits after it is kept so typing can continue; the
        // other actions drop an empty fraction.
        if (right.length() > 0 || action == ENTERING && pointIndex > -1 && maxDecLength > 0) {
            result.append(".");
            result.append(right);
        }
        textView.setText(result);
        // Net count: inserted spaces plus an added leading 0, minus removed leading zeros.
        return spaceOffset;
    }
}
