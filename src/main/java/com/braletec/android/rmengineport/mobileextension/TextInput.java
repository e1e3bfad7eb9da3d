/*
 * Shows a text field over the app's main layout for the engine and reports typing back through
 * onEvent. The static setters only record colors, size, position, font, alignment and input type;
 * every view change runs on the main thread through a Handler whose message codes are 0 create, 1
 * remove, 2 layout, 3 background and 4 text color. construct must run first to create that
 * handler, start then posts a create that reads all recorded settings, and stop posts a remove.
 * Type, font and alignment therefore apply only at the next start, while colors, position and size
 * also update a live field.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.braletec.android.richmedia.AppConfig;
import com.braletec.android.rmengineport.graphics.FontManager;

public class TextInput {
    /**
     * Non-static inner class, so it needs an enclosing TextInput; construct keeps one in instance
     * for that purpose.
     */
    private class InputField extends EditText {
        public InputField(Context context) {
            super(context);
        }

        /**
         * The soft keyboard follows focus: shown, forced, when the field gains focus and hidden
         * when it loses it.
         */
        @Override
        protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
            InputMethodManager imm = (InputMethodManager) AppConfig.host.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (gainFocus)
                imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
            else
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }

        /**
         * In multiline mode (inputType 1) Enter is passed on to insert a line break. Otherwise
         * Enter and the D-pad up, down and center keys finish input: the current text is sent as
         * event 1, a remove is posted and the key is consumed; all other keys get the normal
         * handling.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Enter inserts a new line in multiline input
            if( (KeyEvent.KEYCODE_ENTER == keyCode) && (1 == inputType) )
                return super.onKeyDown(keyCode, event);
            switch(keyCode) 
            {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    break;
                default:
                    return super.onKeyDown(keyCode, event);
            }
            if (inputView != null) {
                String inputText = inputView.getText().toString();
                onEvent( handle, 1, inputText); 
            }
            stop();
            return true;
        }
        
        /**
         * Every text change, including the setText made at creation, is reported as event 0 with
         * the full text.
         */
        @Override
        protected void onTextChanged(CharSequence text, int start, int before, int after) {
            onEvent( handle, 0, text.toString());
        }
    }
    
    /**
     * Bound to the main looper so all view work happens on the UI thread; null until construct
     * runs, so start and stop need construct first.
     */
    private static Handler handler;
    static long handle;
    /**
     * Set and cleared on the main thread by the create and remove messages; setters test it to
     * decide whether to post an update.
     */
    static InputField inputView;
    static TextInput instance;
    
    static int backgroundColor;
    static int textColor;
    /**
     * Code chosen by setInputType and mapped to an Android input type at creation; 1 also changes
     * how Enter behaves.
     */
    static int inputType;
    static int topMargin;
    static int leftMargin;
    static int width;
    static int height;
    static int fontId;
    static int gravity;
    static String text;
    
    /**
     * Calls setTextSize through reflection: on SDK 4 or later the two-argument form with
     * TypedValue.DENSITY_DEFAULT as unit, otherwise the one-argument form; any failure is ignored
     * and the size stays unchanged.
     */
    static void applyTextSize(int font) {
        try {
            if (AppConfig.sdkVersion >= 4)
                InputField.class.getMethod("setTextSize", new Class[] {
                        int.class, float.class
                }).invoke(inputView, new Object[] {
                        TypedValue.class.getField("DENSITY_DEFAULT").get(TypedValue.class), font
                });
            else
                InputField.class.getMethod("setTextSize", new Class[] {
                    float.class
                }).invoke(inputView, new Object[] {
                    font
                });
        } catch (Exception e) {
        }
    }

    static boolean construct(long trgHandle) {
        instance = new TextInput();
        handle = trgHandle;
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                case 0: // Create
                    // Creation reads every recorded field, so setters called after this point
                    // change only what messages 2 to 4 update.
                    inputView = instance.new InputField(AppConfig.host.context);
                    // TYPE_CLASS_PHONE is the starting value and is kept by code 4; codes outside
                    // 0 to 7 fall to TYPE_NULL.
                    int type = InputType.TYPE_CLASS_PHONE;
                    switch (inputType) {
                    case 0:
                        type = InputType.TYPE_CLASS_TEXT;
                        break;
                    case 1:
                        type = InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT;
                        break;
                    case 2:
                        type = InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT;
                        break;
                    // The masked field is a number field whose type keeps the password mask.
                    case 7:
                        inputView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
                        break;
                    case 3:
                        type = InputType.TYPE_CLASS_NUMBER;
                        break;
                    case 4:
                        break;
                    case 5:
                        type = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
                        break;
                    case 6:
                        type = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
                        break;
                    default:
                        type = InputType.TYPE_NULL;
                        break;
                    }
                    inputView.setInputType(type);
                    inputView.setBackgroundColor(backgroundColor);
                    inputView.setTextColor(textColor);

                    FontManager.FontSpec font = FontManager.getFont(fontId);
                    inputView.setTypeface(font.typeface);
                    applyTextSize(font.textSize);
                    inputView.setGravity(gravity);
                    inputView.setText(text);
                    inputView.setPadding(0, 0, 0, 0);
                    inputView.setCursorVisible(true);

                    // Width, height and margins place the field in pixels from the layout's
                    // top-left corner.
                    RelativeLayout.LayoutParams textLabelParams = new RelativeLayout.LayoutParams(width, height);
                    textLabelParams.leftMargin = leftMargin;
                    textLabelParams.topMargin = topMargin;
                    // The container with id AppConfig.mainLayoutId must be a RelativeLayout for the
                    // margins to place the field.
                    RelativeLayout relativeLayout = (RelativeLayout) AppConfig.host.activity.findViewById(AppConfig.mainLayoutId);
                    relativeLayout.addView(inputView, textLabelParams);
                    inputView.setVisibility(View.VISIBLE);
                    // Focusing the field triggers onFocusChanged, which shows the keyboard.
                    inputView.requestFocus();
                    break;
                case 1: // Remove
                    if (inputView != null) {
                        RelativeLayout layout = (RelativeLayout) AppConfig.host.activity.findViewById(AppConfig.mainLayoutId);
                        layout.removeView(inputView);
                        inputView.setVisibility(View.INVISIBLE);
                        // Clearing the reference lets setters skip posting updates until the next
                        // start.
                        inputView = null;
                    }
                    break;
                case 2: // Set position and size
                    if (inputView != null) {
                        RelativeLayout.LayoutParams textFieldParams = new RelativeLayout.LayoutParams(width, height);
                        textFieldParams.leftMargin = leftMargin;
                        textFieldParams.topMargin = topMargin;
                        inputView.setLayoutParams(textFieldParams);
                    }
                    break;
                case 3: // Set background color
                    if (inputView != null)
                        inputView.setBackgroundColor(backgroundColor);
                    break;
                case 4: // Set text color
                    if (inputView != null)
                        inputView.setTextColor(textColor);
                    break;
                // Unknown codes are left unhandled by returning false.
                default:
                    return false;
                }
                return true;
            }
        });
        return true;
    }
    
    /**
     * Report event to callback (e.g. text change)
     */
    public static native void onEvent(long handle, int type, String text);
    
    /**
     * Each color setter stores the value for the next creation and, if a field exists, posts a
     * message so the main thread applies it.
     */
    static boolean setBackgroundColor(int color) {
        backgroundColor = color;
        if (inputView != null) {
            Message msgStart = Message.obtain(handler, 3);
            handler.sendMessage(msgStart);
        }
        return true;
    }
    
    static boolean setColor(int color) {
        textColor = color;
        if (inputView != null) {
            Message msgStart = Message.obtain(handler, 4);
            handler.sendMessage(msgStart);
        }
        return true;
    }

    static boolean setInputType(int type) {
        inputType = type;
        return true;
    }
    
    /**
     * The top margin is one less than y, e.g. setPosition(10, 20) places the field at left 10, top
     * 19.
     */
    static boolean setPosition(int x, int y) {
        topMargin = y-1;
        leftMargin = x;
        if (inputView != null) {
            Message msgStart = Message.obtain(handler, 2);
            handler.sendMessage(msgStart);
        }
        return true;
    }
    
    /**
     * Stores the size and reapplies layout through message 2 if a field exists.
     */
    static boolean setSize(int newWidth, int newHeight) {
        width = newWidth;
        height = newHeight;
        if (inputView != null) {
            Message msgStart = Message.obtain(handler, 2);
            handler.sendMessage(msgStart);
        }
        return true;
    }

    /**
     * Bit 4 selects END, otherwise bit 2 START, else the text is centered horizontally; bit 0x10
     * adds BOTTOM, otherwise 0x20 CENTER_VERTICAL, else TOP. E.g. 0x14 gives END|BOTTOM and 0
     * gives CENTER_HORIZONTAL|TOP; the result applies at the next start.
     */
    static boolean setTextAlign(int align) {
        gravity = Gravity.CENTER_HORIZONTAL;
        if ((align & 4) != 0)
            gravity = Gravity.END;
        else if ((align & 2) != 0)
            gravity = Gravity.START;
        
        if ((align & 0x10) != 0)
            gravity |= Gravity.BOTTOM;
        else if ((align & 0x20) != 0)
            gravity |= Gravity.CENTER_VERTICAL;
        else
            gravity |= Gravity.TOP;
        return true;
    }
    
    /**
     * The font ID is looked up in FontManager at creation for both typeface and size.
     */
    static boolean setTextFont(int font) {
        fontId = font;
        return true;
    }
    
    /**
     * Stores the initial text and posts creation; always returns true since the work runs later on
     * the main thread.
     */
    static boolean start(String message) {
        text = message;
        Message msgStart = Message.obtain(handler, 0);
        handler.sendMessage(msgStart);
        return true;
    }
    
    /**
     * Posts the remove; the field itself also calls this when Enter or a D-pad key finishes input.
     */
    static void stop() {
        Message msgStop = Message.obtain(handler, 1);
        handler.sendMessage(msgStop);
    }
    
}
