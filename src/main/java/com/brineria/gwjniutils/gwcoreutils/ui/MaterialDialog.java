/*
 * Builds a dialog entirely in code: a title, a content area and a row of two equal-width buttons,
 * stacked top to bottom. Chainable setters fill these in before show(), and show() and dismiss()
 * pass straight through to the wrapped Dialog.
 */
package com.brineria.gwjniutils.gwcoreutils.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog built in code: a title, a content area and a row of two buttons. A button click runs
 * only the listener set for it; closing the dialog is left to that listener.
 */
public class MaterialDialog {
    private final Dialog mDialog;
    private final TextView mTitle;
    private final LinearLayout mContent;
    private final Button mPositiveButton;
    private final Button mNegativeButton;

    public MaterialDialog(Context context) {
        // 16 dp in pixels, truncated: density 2 gives 32, so the title gets 32 on three sides and
        // 16 below.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        mTitle = new TextView(context);
        // setTextSize with a bare float is in sp, so the title scales with the user's font size.
        mTitle.setTextSize(20);
        mTitle.setPadding(padding, padding, padding, padding / 2);

        // A LinearLayout, since content views may be given LinearLayout.LayoutParams.
        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        mContent.setPadding(padding, 0, padding, 0);

        mPositiveButton = new Button(context);
        mNegativeButton = new Button(context);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Zero width with weight 1 gives each button half the row, whatever the length of its
        // label.
        buttons.addView(mPositiveButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(mNegativeButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(mTitle);
        root.addView(mContent);
        root.addView(buttons);

        mDialog = new Dialog(context);
        // Must come before setContentView, which fixes the window's features; the built-in title
        // bar is dropped because mTitle draws the title.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(root);
    }

    /**
     * Each setter returns this, so calls can be chained before show().
     */
    public MaterialDialog setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public MaterialDialog setTitle(CharSequence title) {
        mTitle.setText(title);
        return this;
    }

    /**
     * Replaces the content area's view; null leaves the area empty.
     */
    public MaterialDialog setContentView(View view) {
        // Clearing first makes repeated calls replace the content instead of stacking views.
        mContent.removeAllViews();
        if (view != null)
            mContent.addView(view);
        return this;
    }

    public MaterialDialog setPositiveButton(CharSequence text, View.OnClickListener listener) {
        mPositiveButton.setText(text);
        // A null listener leaves the button doing nothing when clicked.
        mPositiveButton.setOnClickListener(listener);
        return this;
    }

    public MaterialDialog setNegativeButton(CharSequence text, View.OnClickListener listener) {
        mNegativeButton.setText(text);
        mNegativeButton.setOnClickListener(listener);
        return this;
    }

    /**
     * Hands out the live buttons, so callers can change their text or visibility after the dialog
     * is built.
     */
    public Button getPositiveButton() {
        return mPositiveButton;
    }

    public Button getNegativeButton() {
        return mNegativeButton;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
