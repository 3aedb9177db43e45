// Stand-in for the KProgressHUD library (com.kaopiz.kprogresshud): a dialog showing a spinning
// progress indicator on a rounded box over the dimmed screen, until it is dismissed.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class KProgressHUD {
    public enum Style {
        SPIN_INDETERMINATE
    }

    private final Context mContext;
    private int mBackgroundColor;
    private Dialog mDialog;

    private KProgressHUD(Context context) {
        mContext = context;
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /**
     * The one style there is: an indeterminate spinner.
     */
    public KProgressHUD setStyle(Style style) {
        return this;
    }

    /**
     * Takes the color of the box behind the spinner.
     */
    public KProgressHUD setBackgroundColor(int color) {
        mBackgroundColor = color;
        return this;
    }

    public KProgressHUD show() {
        if (mDialog == null) {
            float density = mContext.getResources().getDisplayMetrics().density;
            GradientDrawable box = new GradientDrawable();
            box.setCornerRadius(10 * density);
            box.setColor(mBackgroundColor);

            FrameLayout layout = new FrameLayout(mContext);
            int padding = (int) (20 * density);
            layout.setPadding(padding, padding, padding, padding);
            layout.setBackground(box);
            layout.addView(new ProgressBar(mContext));

            mDialog = new Dialog(mContext);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(layout);
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mDialog.setCancelable(false);
        }
        mDialog.show();
        return this;
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public void dismiss() {
        if (isShowing()) {
            mDialog.dismiss();
        }
    }
}
