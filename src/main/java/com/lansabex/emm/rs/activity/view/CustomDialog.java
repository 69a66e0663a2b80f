/*
 * A dialog without a window title that shows its title text in a TextView in the layout body, with
 * two optional buttons. Title and button texts may be set before show(); onCreate copies them into
 * the views when the layout is inflated. After that, setTitle also updates the view directly. The
 * listeners are fixed at construction.
 */
package com.lansabex.emm.rs.activity.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lansabex.emm.ors.R;

/**
 * A question or notice with up to two buttons. The title is shown in the dialog body.
 * A button whose listener and text are both null is left out.
 */
public class CustomDialog extends Dialog {

    private final View.OnClickListener firstListener;
    private final View.OnClickListener secondListener;
    /**
     * Empty rather than null, so onCreate can always hand it to setText.
     */
    private String title = "";
    private String firstText = null;
    private String secondText = null;
    private TextView titleView = null;

    public CustomDialog(Context context, View.OnClickListener firstListener, View.OnClickListener secondListener) {
        super(context);
        this.firstListener = firstListener;
        this.secondListener = secondListener;
    }

    public void setTitle(String title) {
        this.title = title;
        // titleView exists only after onCreate; until then the text is just kept for onCreate to
        // apply.
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Takes effect only if called before the dialog is first created, since onCreate reads the
     * texts once.
     */
    public void setButtonText(String firstText, String secondText) {
        this.firstText = firstText;
        this.secondText = secondText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ers_custom_dialog);

        titleView = (TextView) findViewById(R.id.custom_dialog_title);
        titleView.setText(title);
        setButton((Button) findViewById(R.id.custom_dialog_first_btn), firstListener, firstText);
        setButton((Button) findViewById(R.id.custom_dialog_second_btn), secondListener, secondText);
    }

    private void setButton(Button button, View.OnClickListener listener, String text) {
        // The button is hidden only when both are null. Text without a listener gives a button
        // with no click action, and a listener without text gives an empty button.
        if (listener == null && text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(listener);
    }
}
