/*
 * Shows a toast that uses the toast style when the customization supplies one. It builds a text
 * view inside a linear layout and sets its color, size, face, background and alpha from that
 * style; otherwise it falls back to the platform's default toast.
 */
package com.bosch.kitchenexperience.droid.chrome;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.kitchenexperience.droid.R;

public class ChromeToast {
    /**
     * Private constructor, so the class is used only through its static show method.
     */
    private ChromeToast() {

    }

    public static void show(Context context, String msg, int duration, ChromeCustomization cc) {
        ChromeStyleDescriptor ccsd;
        // The assignment inside the condition fetches the toast descriptor once; a null
        // customization and a missing toast style both lead to the plain toast.
        if (cc != null &&
                ((ccsd = cc.getStyleDescriptorFor(ChromeViewType.TOAST_STYLE)) != null)) {
            LinearLayout layout = new LinearLayout(context);
            TextView textView = new TextView(context);
            textView.setText(msg);

            textView.setGravity(Gravity.CENTER_VERTICAL);
            if (ccsd.fontColor != null) {
                textView.setTextColor(ccsd.fontColor);
            }

            if (ccsd.fontSize != null) {
                textView.setTextSize(ccsd.fontSize);
            }

            // backgroundColor only decides whether the pill drawable is requested; a null drawable
            // leaves the text view without a background.
            if (ccsd.backgroundColor != null) {
                Drawable d = cc.getCustomDrawable(ChromeViewType.TOAST_STYLE, R.drawable.pill, true);
                if (d != null) {
                    textView.setBackground(d);
                }
            }

            // setAlpha fades the whole text view, including the text and not just its background.
            if (ccsd.backgroundOpacity != null) {
                textView.setAlpha(ccsd.backgroundOpacity);
            }

            if (ccsd.fontFace != null) {
                textView.setTypeface(cc.getFontUtils().getFontFace(ccsd.fontFace));
            }

            if (ccsd.fontSize != null) {
                textView.setTextSize(ccsd.fontSize);
            }

            // View padding is in pixels, so the same 20 takes less physical space on denser
            // screens.
            textView.setPadding(20, 20, 20, 20);

            layout.addView(textView);
            Toast toast = new Toast(context);
            toast.setView(layout);
            toast.setDuration(duration);
            toast.show();
        } else {
            // Platform default toast, with the duration passed through unchanged as in the styled
            // path.
            Toast.makeText(context, msg, duration).show();
        }
    }
}
