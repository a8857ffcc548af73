/*
 * Holds a fixed mask in which each charRepresentation character is a slot for one digit. Typed
 * digits are stored in rawText, and the visible text is always rebuilt from mask and rawText. The
 * TextWatcher callbacks form one cycle guarded by the three editing flags: beforeTextChanged
 * clears deleted slots, onTextChanged writes accepted digits into slots, and afterTextChanged
 * re-renders and places the cursor. The flags also make the callbacks skip the re-render's own
 * setText. setCharRepresentation must come before setMask, since slots are found with the
 * character in force when setMask runs, and onFocusChange must be called by the owner.
 */
package ru.taltavia.faktura.jur.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import java.util.Arrays;

public class MaskedEditText extends AppCompatEditText implements TextWatcher {
    /**
     * rawToMask maps a slot index to its mask index, and maskToRaw maps a mask index to its slot
     * or -1 for a literal. With mask "(__) __" and '_' as the slot character, rawToMask is
     * [1,2,5,6] and maskToRaw is [-1,0,1,-1,-1,2,3].
     */
    private int[] rawToMask;
    private int[] maskToRaw;
    private char charRepresentation;
    private boolean editingBefore;
    private boolean editingOnChanged;
    private boolean editingAfter;
    private boolean ignore;
    private String mask;
    private char[] rawText;
    private int selection;
    private boolean initialized;
    private boolean firstTouch;
    /**
     * Set to the last index of the mask, not of the last slot, so "past the end" means mask
     * length.
     */
    private int lastValidMaskPosition;

    private static final String ALLOWED_CHARS = "0123456789";

    public MaskedEditText(Context context) {
        super(context);
        init();
    }

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaskedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Sets the mask.
     *
     * @param mask the new mask
     */
    public void setMask(String mask) {
        this.mask = mask;
        cleanUp();
    }

    /**
     * Sets the masking character.
     *
     * @param charRepresentation the new masking character.
     */
    public void setCharRepresentation(char charRepresentation) {
        this.charRepresentation = charRepresentation;
    }

    /**
     * @return the field value, without mask or missed fill-ins.
     */
    public String getRawText() {
        // Requires setMask to have been called first, since rawText is created there.
        final StringBuilder builder = new StringBuilder(rawText.length);
        for (char c : rawText)
            if (c != charRepresentation)
                builder.append(c);
        return builder.toString();
    }

    public void clear() {
        // Resets the slots only; the shown text changes on the next edit or focus change.
        Arrays.fill(rawText, charRepresentation);
    }

    public void onFocusChange(boolean hasFocus) {
        // An empty field shows the bare mask while focused and nothing while unfocused. All three
        // flags are raised so the watcher ignores these setText calls.
        if (isRawTextEmpty()) {
            editingBefore = true;
            editingOnChanged = true;
            editingAfter = true;
            if (hasFocus) {
                setText(mask);
            } else {
                setText(null);
            }
            editingBefore = false;
            editingOnChanged = false;
            editingAfter = false;
        }
        if (hasFocus) {
            // Makes the next getOffsetForPosition, which is used when the field is tapped, put the
            // cursor on the first empty slot instead of at the tap point.
            firstTouch = true;
            selection = findFirstEmptyMaskPosition();
        }
    }

    private void cleanUp() {
        initialized = false;
        generatePositionArrays();
        selection = 0;
        lastValidMaskPosition = maskToRaw.length-1;
        initialized = true;
    }

    @Override public int getOffsetForPosition(float x, float y) {
        if (firstTouch) {
            firstTouch = false;
            return findFirstEmptyMaskPosition();
        }
        return super.getOffsetForPosition(x, y);
    }

    private int findFirstEmptyMaskPosition() {
        for (int i = 0; i < rawText.length; i++) {
            if (rawText[i] == charRepresentation) {
                return rawToMask[i];
            }
        }
        // Every slot is filled, so the cursor goes just past the end of the mask.
        return lastValidMaskPosition+1;
    }

    public boolean isRawTextEmpty(){
        for (char c: rawText){
            if (c != charRepresentation)
                return false;
        }
        return true;
    }

   public boolean isRawTextFill(){
        for (char c: rawText){
            if (c == charRepresentation)
                return false;
        }
        return true;
    }

    private void generatePositionArrays() {
        // A null mask gives zero slots and an empty rawText.
        final int aLength = mask != null ? mask.length() : 0;
        int[] aRawToMask = new int[aLength];
        maskToRaw = new int[aLength];
        int rawIndex = 0;
        for (int i = 0; i < aLength; i++) {
            if (mask.charAt(i) == charRepresentation) {
                aRawToMask[rawIndex] = i;
                maskToRaw[i] = rawIndex;
                rawIndex++;
            } else {
                maskToRaw[i] = -1;
            }
        }
        rawToMask = new int[rawIndex];
        rawText = new char[rawIndex];
        Arrays.fill(rawText, charRepresentation);
        System.arraycopy(aRawToMask, 0, rawToMask, 0, rawIndex);
    }

    private void init() {
        addTextChangedListener(this);
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count,
                                  int after) {
        if (editingBefore || !initialized)
            return;
        editingBefore = true;

        // An edit starting past the end of the mask is flagged so onTextChanged writes no digits.
        if (start > lastValidMaskPosition) {
            ignore = true;
        }
        int startingPosition = start;
        // Finds the slot at or before the last replaced character. With mask "(__) __", deleting
        // index 5 (start 5, count 1, after 0) clears slot 2, leaves startingPosition at 1, and
        // sets the selection to rawToMask[1] + 1 = 3.
        startingPosition = findPreviousMaskPosition(startingPosition + count - 1);
        final int lastReplaced = startingPosition;
        // When fewer characters replace more, up to that many slots are cleared, walking back from
        // the slot at or before the end of the replaced text to its start. A replaced literal
        // alone clears the slot before it.
        while (count > after && startingPosition >= 0
                && (startingPosition == lastReplaced || rawToMask[startingPosition] >= start)) {
            rawText[startingPosition] = charRepresentation;
            startingPosition--;
            count--;
        }
        if (startingPosition < 0) {
            selection = findFirstEmptyMaskPosition();
        } else {
            selection = rawToMask[startingPosition] + 1;
        }
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before,
                              int count) {
        if (editingOnChanged || !editingBefore)
            return;
        editingOnChanged = true;

        // A pure deletion writes nothing, but editingOnChanged is already set, so afterTextChanged
        // still re-renders.
        if (ignore || count == 0) {
            return;
        }

        // Writing starts at the first slot at or after the edit start, so text typed onto a
        // literal goes into the next slot.
        int rawPosition = findFirstMaskPosition(start);
        final String startString = sequence.subSequence(start, count + start)
                .toString();
        for (char c : startString.toCharArray()) {
            // Only digits are stored, and others are dropped. Writing stops after the last slot,
            // so extra pasted digits are lost.
            if (ALLOWED_CHARS.contains(String.valueOf(c))) {
                rawText[rawPosition++] = c;
            } else
                continue;
            if (rawPosition > rawText.length - 1) {
                break;
            }
        }

        // The cursor goes to the slot after the last digit written. Past the last slot, it goes to
        // the end of the mask if all slots are full, and otherwise to the first empty slot.
        if (rawPosition < rawToMask.length) {
            selection = rawToMask[rawPosition];
        } else if (isRawTextFill()) {
            selection = lastValidMaskPosition+1;
        } else {
            selection = findFirstEmptyMaskPosition();
        }
    }

    @SuppressWarnings("RedundantIfStatement")
    private int findPreviousMaskPosition(int position) {
        // Positions at or past the mask end are clamped to its last index. If the mask ends with a
        // literal this returns -1, and beforeTextChanged then clears nothing.
        if (position >= lastValidMaskPosition) {
            position = lastValidMaskPosition;
            return maskToRaw[position];
        }

        while (position >= 0) {
            if (maskToRaw[position] != -1) {
                return maskToRaw[position];
            }
            position--;
        }
        return -1;
    }

    @SuppressWarnings("RedundantIfStatement")
    private int findFirstMaskPosition(int position) {
        while (position < maskToRaw.length) {
            if (maskToRaw[position] != -1) {
                return maskToRaw[position];
            }
            position++;
        }
        // Past the last placeholder, the last raw slot.
        return rawText.length - 1;
    }

    public void afterTextChanged(Editable s) {
        if (editingAfter || !editingBefore || !editingOnChanged)
            return;
        editingAfter = true;
        // setText triggers the watcher again, but with editingBefore, editingOnChanged and
        // editingAfter all still true each callback returns at once; the flags are cleared only
        // after the selection is set.
        setText(makeMaskedText());
        setSelection(selection);
        editingBefore = false;
        editingOnChanged = false;
        editingAfter = false;
        ignore = false;
    }

    private String makeMaskedText() {
        char[] maskedText;
        maskedText = mask.toCharArray();
        // Copies each slot into its mask position. With rawText "12__" and mask "(__) __", the
        // result is "(12) __".
        for (int i = 0; i < rawToMask.length; i++) {
            maskedText[rawToMask[i]] = rawText[i];
        }
        return new String(maskedText);
    }
}
