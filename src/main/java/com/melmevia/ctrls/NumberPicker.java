/*
 * Stepper control built as a RelativeLayout: a decrement button on the left, an increment button
 * on the right and a numeric EditText between them, all created in initializeControls. Clicks step
 * the value by mChangeStep. A long press starts mChangeRunnable, which steps by 1 on the handler
 * until a button's touch-up, cancel or key-up resets mLongPressState. Leaving the field commits
 * typed text. Button, long-press and typed changes all go through changeCurrent, which rounds to
 * the step, clamps or wraps against the range, then notifies the listener and rewrites the field;
 * setCurrent only clamps and rewrites, without notifying. Two input filters limit typed text to
 * digits, a minus sign and a bounded length.
 */
package com.melmevia.ctrls;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.melmevia.R;
import com.melmevia.utils.AppUtils;
import com.melmevia.utils.HandlerUtil;
import com.melmevia.utils.StringTools;

/**
 * number picker
 */
public class NumberPicker extends RelativeLayout implements View.OnClickListener,
        View.OnFocusChangeListener, View.OnLongClickListener,
        TextWatcher, View.OnTouchListener,HandlerUtil.Callback {

    private final int MSG_DELAY_CHECK_FOCUS = 1;
    private final int MSG_REQUIRE_FOCUS = 2;
    private Handler mChangeHandler = new HandlerUtil.WeakReferenceHandler(this);
    /**
     * Each tick steps the value by 1 whatever mChangeStep is, and reposts itself after
     * mLongPressChangeSpeed ms. Once mLongPressState is back to NONE it posts nothing more, so the
     * repeat ends on the next tick.
     */
    private final Runnable mChangeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLongPressState == LONG_PRESSED_STATE.INCREMENT) {
                changeCurrent(mCurrentValue + 1);
                mChangeHandler.postDelayed(this, mLongPressChangeSpeed);
            } else if (mLongPressState == LONG_PRESSED_STATE.DECREMENT) {
                changeCurrent(mCurrentValue - 1);
                mChangeHandler.postDelayed(this, mLongPressChangeSpeed);
            }
        }
    };

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_DELAY_CHECK_FOCUS:
            case MSG_REQUIRE_FOCUS:
                Activity activity = (Activity) getContext();
                if (activity != null) {
                    if (activity.getCurrentFocus() != mNumberEdit) {
                        mNumberEdit.requestFocus();
                    }
                }
                break;
        }
    }

    public interface OnChangedListener {
        void onChanged(NumberPicker picker, int oldVal, int newVal);
    }

    private static enum ORIENTATION {HORIZONTAL, VERTICAL}
    private static enum LONG_PRESSED_STATE {NONE, INCREMENT, DECREMENT}

    private static final int DEFAULT_RANGE_START = 0;
    private static final int DEFAULT_RANGE_END = 100;
    private static final int DEFAULT_CHANGE_SPEED = 200;
    private static final int TEXT_COLOR = 0xFF888888;
    private static final float DEFAULT_TEXT_SIZE = 13f;
    private static final float DEFAULT_BUTTON_WIDTH = 30f;
    /**
     * The base key filter accepts these characters at any position, so text such as "5-" can be
     * typed; onFocusChange restores the value when such text fails to parse.
     */
    private static final char[] DIGIT_CHARACTERS = new char[]{
            '-', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};


    private int mRangeStartValue;
    private int mRangeEndValue;
    private int mCurrentValue;
    private int mPreviousValue;
    private int mChangeStep = 1;
    private int mLongPressChangeSpeed;
    private float mTextSize;
    private float mButtonWidth;
    private int mTextColor;
    private boolean mAutoRecursive = false;

    private Drawable mDecrementDrawable;
    private Drawable mIncrementDrawable;

    private NumberPickerButton mDecrementButton;
    private NumberPickerButton mIncrementButton;
    private EditText mNumberEdit;

    private ORIENTATION mOrientation = ORIENTATION.HORIZONTAL;
    private LONG_PRESSED_STATE mLongPressState = LONG_PRESSED_STATE.NONE;

    @IdRes
    private static final int ID_DECREMENT = 0x000f4241;
    @IdRes
    private static final int ID_INCREMENT = 0x000f4242;

    private OnChangedListener mListener;

    public NumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // With null attrs (the one- and two-argument constructors can pass null) or in the layout
        // editor, these fields keep Java defaults: range 0..0, long-press delay 0, text size and
        // button width 0, and no drawables, until setRange and setSpeed change the ones that have
        // setters.
        if (attrs != null) {
            if (!isInEditMode()) {
                TypedArray a = getContext().obtainStyledAttributes(attrs,
                        R.styleable.NumberPicker);
                mRangeStartValue = a.getInt(0, DEFAULT_RANGE_START);
                mRangeEndValue = a.getInt(1, DEFAULT_RANGE_END);
                mLongPressChangeSpeed = a.getInt(2, DEFAULT_CHANGE_SPEED);
                // The value is stored unclamped and not shown; the field stays empty until
                // setCurrent, setRange or a change writes it.
                mCurrentValue = a.getInt(3, 0);
                mTextSize = a.getDimension(4, AppUtils.sp2px(DEFAULT_TEXT_SIZE));
                mTextColor = a.getColor(5, TEXT_COLOR);
                mButtonWidth = a.getDimension(7, AppUtils.dp2px(DEFAULT_BUTTON_WIDTH));

                mDecrementDrawable = a.getDrawable(8);
                mIncrementDrawable = a.getDrawable(9);
                a.recycle();
            }
        }
        initializeControls(context);
    }

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * mOrientation is private and never reassigned, so the horizontal layout branches always run.
     */
    protected void initializeControls(Context context) {
        mDecrementButton = new NumberPickerButton(context);
        mDecrementButton.setBackgroundDrawable(mDecrementDrawable);
        // The id must be set before the edit field's layout rules refer to it.
        mDecrementButton.setId(ID_DECREMENT);
        if (mOrientation == ORIENTATION.HORIZONTAL) {
            LayoutParams params = new LayoutParams((int) mButtonWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            mDecrementButton.setLayoutParams(params);
        }
        mDecrementButton.setOnClickListener(this);
        mDecrementButton.setOnLongClickListener(this);
        addView(mDecrementButton);

        mIncrementButton = new NumberPickerButton(context);
        mIncrementButton.setBackgroundDrawable(mIncrementDrawable);
        mIncrementButton.setId(ID_INCREMENT);
        if (mOrientation == ORIENTATION.HORIZONTAL) {
            LayoutParams params = new LayoutParams((int) mButtonWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            // ALIGN_PARENT_RIGHT puts the increment button at the right edge; the edit field fills
            // the width left between the two buttons.
            params.addRule(ALIGN_PARENT_RIGHT);
            mIncrementButton.setLayoutParams(params);
        }
        mIncrementButton.setOnClickListener(this);
        mIncrementButton.setOnLongClickListener(this);
        addView(mIncrementButton);

        mNumberEdit = new EditText(context);
        mNumberEdit.setBackgroundDrawable(null);
        if (mOrientation == ORIENTATION.HORIZONTAL) {
            LayoutParams params = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.RIGHT_OF, mDecrementButton.getId());
            params.addRule(RelativeLayout.LEFT_OF, mIncrementButton.getId());
            mNumberEdit.setLayoutParams(params);
        }
        mNumberEdit.setOnFocusChangeListener(this);
        mNumberEdit.setOnTouchListener(this);
        mNumberEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        // activate limit
        mNumberEdit.setFilters(new InputFilter[]{new NumberRangeKeyListener(), new NumberLengthFilter()});
        // Pixel units are used because mTextSize already came from getDimension or sp2px.
        mNumberEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        mNumberEdit.setGravity(Gravity.CENTER);
        mNumberEdit.addTextChangedListener(this);
        mNumberEdit.setTextColor(mTextColor);
        // Select-all on focus lets a typed number replace the whole value.
        mNumberEdit.setSelectAllOnFocus(true);
        mNumberEdit.setPadding(0, 0, 0, 0);
        addView(mNumberEdit);
    }

    public final EditText getNumberEdit() {
        return mNumberEdit;
    }

    public void setOnChangeListener(OnChangedListener listener) {
        mListener = listener;
    }

    /**
     * The fields are assigned before the check, so after the exception they hold the rejected
     * range. On success, setCurrent pulls the current value into the new range without calling the
     * listener.
     */
    public void setRange(int start, int end) {
        mRangeStartValue = start;
        mRangeEndValue = end;
        if (mRangeStartValue > mRangeEndValue) {
            throw new IllegalArgumentException("start should be less equal end");
        }
        setCurrent(mCurrentValue);
    }

    /**
     * Clamps into the range, with no rounding to the step and no wrap, and always rewrites the
     * field, but never calls the listener, unlike changeCurrent. Example: range 0..100,
     * setCurrent(150) gives 100.
     */
    public void setCurrent(int current) {
        mCurrentValue = current;
        if (mCurrentValue < mRangeStartValue) {
            mCurrentValue = mRangeStartValue;
        } else if (mCurrentValue > mRangeEndValue) {
            mCurrentValue = mRangeEndValue;
        }
        updateView();
    }

    public int getCurrent() {
        return mCurrentValue;
    }

    public int getChangeStep() {
        return mChangeStep;
    }

    public void setChangeStep(int changeStep) {
        this.mChangeStep = changeStep;
    }

    public void setAutoRecursive(boolean recursive) {
        this.mAutoRecursive = recursive;
    }

    public void setSpeed(int speed) {
        mLongPressChangeSpeed = speed;
    }

    /**
     * Called from NumberPickerButton on release; mChangeRunnable sees NONE on its next tick and
     * stops reposting.
     */
    void cancelLongPressState() {
        mLongPressState = LONG_PRESSED_STATE.NONE;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mIncrementButton.setEnabled(enabled);
        mDecrementButton.setEnabled(enabled);
        mNumberEdit.setEnabled(enabled);
    }

    @Override
    public boolean onLongClick(View view) {
        if (view == mIncrementButton) {
            mLongPressState = LONG_PRESSED_STATE.INCREMENT;
            mChangeHandler.post(mChangeRunnable);
        } else if (view == mDecrementButton) {
            mLongPressState = LONG_PRESSED_STATE.DECREMENT;
            mChangeHandler.post(mChangeRunnable);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // The edit field takes focus before the value steps. A number typed in the field that
        // already has focus is committed first, so the step starts from it.
        if (!mNumberEdit.hasFocus()) {
            mNumberEdit.requestFocus();
        } else {
            onFocusChange(mNumberEdit, false);
        }
        if (view == mIncrementButton) {
            changeCurrent(mCurrentValue + mChangeStep);
        } else if (view == mDecrementButton) {
            changeCurrent(mCurrentValue - mChangeStep);
        }
    }

    /**
     * Typed, clicked and long-pressed values all enter here.
     */
    public void changeCurrent(int current) {
        if (mChangeStep > 1) {
            // With a step above 1, the value is rounded to the nearest multiple of the step. With
            // step 5, 12 gives round(2.4)=2, so 10, and 13 gives round(2.6)=3, so 15. Negatives
            // round the same way, so -5 stays -5 and -12 gives round(-2.4)=-2, so -10.
            current = Math.round(current * 1f / mChangeStep) * mChangeStep;
        }
        // Above the end, auto-recursion wraps to the start only when the overshoot is at most one
        // step; larger overshoots clamp to the end. Example: range 0..100, step 5: 105 wraps to 0
        // and 110 becomes 100; without auto-recursion both become 100.
        if (current > mRangeEndValue) {
            if (mAutoRecursive) {
                if (current > mRangeEndValue + mChangeStep) {
                    current = mRangeEndValue;
                } else {
                    current = mRangeStartValue;
                }
            } else {
                current = mRangeEndValue;
            }
        } else if (current < mRangeStartValue) {
            // With auto-recursion, going below the start by at most one step wraps to the end,
            // and anything further clamps to the start.
            if (mAutoRecursive) {
                if (current < mRangeStartValue - mChangeStep) {
                    current = mRangeStartValue;
                } else {
                    current = mRangeEndValue;
                }
            } else {
                current = mRangeStartValue;
            }
        }
        // An equal value does nothing, so repeated clicks at a clamped bound neither notify nor
        // rewrite the field. The listener runs before updateView, so it sees the new value while
        // the field still shows the old text.
        if (mCurrentValue != current) {
            mPreviousValue = mCurrentValue;
            mCurrentValue = current;
            notifyChange();
            updateView();
        }
    }

    private void notifyChange() {
        if (mListener != null) {
            mListener.onChanged(this, mPreviousValue, mCurrentValue);
        }
    }

    private void updateView() {
        if (mNumberEdit != null) {
            mNumberEdit.setText(String.valueOf(mCurrentValue));
            // Moving the selection to the text length puts the cursor after the last digit.
            mNumberEdit.setSelection(mNumberEdit.getText().length());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only a focus loss on the edit field commits text; gaining focus and other views are
        // ignored.
        if (mNumberEdit == view && !hasFocus) {
            String text = mNumberEdit.getText().toString();
            // Empty text restores the current value instead of being parsed.
            if ("".equals(text)) {
                updateView();
            } else {
                int current;
                try {
                    // Numbers beyond int range also throw here and are restored the same way.
                    current = Integer.parseInt(text);
                } catch (NumberFormatException e) {
                    // text such as "-" or "5-" is not a number, restore the current value
                    updateView();
                    return;
                }
                changeCurrent(current);
                // When the typed value is rounded, clamped or wrapped onto the value already held,
                // changeCurrent changes nothing, so the field is rewritten here. Example: range
                // 0..100 at 100, typing 150 clamps to 100, nothing changes, and this call replaces
                // "150" with "100".
                if (mCurrentValue != current) {
                    updateView();
                }
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false lets the EditText handle the touch as usual.
        return false;
    }

    /**
     * InputFilter for NumberPicker, accepts digits and allows a lone minus sign
     * only when the range starts below zero
     */
    private class NumberRangeKeyListener extends NumberKeyListener {
        @Override
        public int getInputType() {
            return InputType.TYPE_CLASS_NUMBER;
        }

        @Override
        protected char[] getAcceptedChars() {
            return DIGIT_CHARACTERS;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            // super.filter drops characters outside DIGIT_CHARACTERS and returns null when it kept
            // the source unchanged, so null is replaced by the unchanged span of source.
            CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);
            if (filtered == null) {
                filtered = source.subSequence(start, end);
            }
            // result is the field text as it would read after this edit, used only for the checks
            // below.
            String result = "" + dest.subSequence(0, dstart) + filtered
                    + dest.subSequence(dend, dest.length());
            // An edit that empties the field is allowed; onFocusChange restores the value when
            // focus leaves.
            if ("".equals(result)) {
                return result;
            }
            // A field holding only "-" is allowed (null keeps the edit) when the range starts
            // below zero; otherwise "" refuses the edit.
            if ("-".equals(result)) {
                if (mRangeStartValue < 0) {
                    return null;
                }
                return "";
            }
            return filtered;
        }
    }

    private class NumberLengthFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // keep is how many new characters fit: the maximum minus the characters that remain
            // once the replaced span dstart..dend is removed. Example: maximum 4, field "12",
            // inserting "345" at the end gives keep = 4 - 2 = 2, so only "34" goes in.
            int keep = getMax() - (dest.length() - (dend - dstart));

            if (keep <= 0) {
                return "";
            } else if (keep >= end - start) {
                return null; //keep original
            } else {
                keep += start;
                // If the cut would end between a surrogate pair, one more character is dropped so
                // half a pair is never inserted; if nothing is left, the edit is refused.
                if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                    --keep;
                    if (keep == start) {
                        return "";
                    }
                }
                return source.subSequence(start, keep);
            }
        }

        public int getMax() {
            // The limit is the longer string form of the two bounds plus one character.
            int nStartLength = StringTools.int2String(mRangeStartValue).length();
            int nEndLength = StringTools.int2String(mRangeEndValue).length();
            if (nStartLength > nEndLength) {
                return nStartLength + 1;
            } else {
                return nEndLength + 1;
            }
        }
    }

    /**
     * NumberPickerButton
     */
    class NumberPickerButton extends ImageButton {

        public NumberPickerButton(Context context, AttributeSet attrs,
                int defStyle) {
            super(context, attrs, defStyle);
        }

        public NumberPickerButton(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public NumberPickerButton(Context context) {
            super(context);
        }

        /**
         * Touch up or cancel, the same actions from a trackball, and key-up of DPAD center or
         * Enter all end a long-press repeat; the event then goes on to the normal ImageButton
         * handling, so clicks still fire.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            cancelLongpressIfRequired(event);
            return super.onTouchEvent(event);
        }

        @Override
        public boolean onTrackballEvent(MotionEvent event) {
            cancelLongpressIfRequired(event);
            return super.onTrackballEvent(event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                    || (keyCode == KeyEvent.KEYCODE_ENTER)) {
                cancelLongPressState();
            }
            return super.onKeyUp(keyCode, event);
        }

        private void cancelLongpressIfRequired(MotionEvent event) {
            if ((event.getAction() == MotionEvent.ACTION_CANCEL)
                    || (event.getAction() == MotionEvent.ACTION_UP)) {
                cancelLongPressState();
            }
        }
    }
}
