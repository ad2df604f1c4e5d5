/*
 * Shows or hides the soft keyboard for a view, and if the first request seems not to take effect,
 * repeats it once after 500 ms on a Handler. Each method must run on a thread with a Looper,
 * because new Handler() needs one.
 */
package com.almero.app.beta.todo;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyUtils {
    public static void showSoftKeyInput(Context context, final View edittext) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edittext, InputMethodManager.SHOW_IMPLICIT);
        
        if (imm.isActive() == false) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imm.showSoftInput(edittext, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 500);
        }
    }

    public static void hideSoftKeyInput(Context context, final View edittext) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
        
        // The delayed retry first clears focus from the view, then hides again using the view's
        // window token as it is at that moment.
        if (imm.isActive()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    edittext.clearFocus();
                    imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                }
            }, 500);
        }
    }
}
