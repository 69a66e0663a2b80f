/*
 * A dialog for entering a relay IP address and port, prefilled from EnvStorage's ONPREM_IP and
 * ONPREM_PORT values. A shared TextWatcher on both fields enables the OK button only while neither
 * field is empty. What the buttons do is left entirely to the listeners passed in. This class only
 * reads storage.
 */
package com.lansabex.emm.rs.activity.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lansabex.emm.ors.R;
import com.lansabex.emm.rs.util.EnvStorage;

public class RelayIpPortDialog extends Dialog {
    public static final int MAX_ADDRESS_LENGTH = 128;

    private TextView okButton;
    private TextView cancelButton;
    private View.OnClickListener okListener;
    private View.OnClickListener cancelListener;
    private EditText ipEditText;
    private EditText portEditText;
    private Context context;

    public RelayIpPortDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * A null okListener leaves the OK button without a handler and with the layout's own
     * visibility. A null cancelListener hides the cancel button.
     */
    public RelayIpPortDialog(Context context, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        super(context);
        this.context = context;
        this.okListener = okListener;
        this.cancelListener = cancelListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();

        // Dims the screen behind the dialog at 0.8.
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;

        getWindow().setAttributes(lpWindow);

        // A window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ers_relay_ipport_dialog);

        // Touching outside does not dismiss the dialog.
        setCanceledOnTouchOutside(false);

        okButton = (TextView) findViewById(R.id.general_ok_btn);
        cancelButton = (TextView) findViewById(R.id.general_cancel_btn);

        if (okListener != null) {
            okButton.setOnClickListener(okListener);
            okButton.setVisibility(View.VISIBLE);
        }

        if (cancelListener != null) {
            cancelButton.setOnClickListener(cancelListener);
            cancelButton.setVisibility(View.VISIBLE);
        }
        else {
            cancelButton.setVisibility(View.GONE);
        }

        // An empty string and -1 are the fallbacks when no address or port has been saved.
        String ip_address = EnvStorage.getInstance(context).getval("ONPREM_IP", "");
        int port = EnvStorage.getInstance(context).getval("ONPREM_PORT", -1);


        ipEditText = (EditText) findViewById(R.id.edittext);
        portEditText = (EditText) findViewById(R.id.edittextPort);

        // The watchers are attached before setText, so the prefilled values pass through
        // onTextChanged and set the OK button's state.
        ipEditText.addTextChangedListener(textWatcher);
        portEditText.addTextChangedListener(textWatcher);

        ipEditText.setText(ip_address);
        ipEditText.requestFocus();
        // Puts the cursor at the end of the prefilled address.
        ipEditText.setSelection(ipEditText.getText().toString().length());

        // -1 means no saved port, so the field stays blank and OK stays disabled.
        if(port == -1) {
            portEditText.setText("");
        } else {
            portEditText.setText(new String("" + port ));
        }
    }

    /**
     * A field initializer, so it exists at construction, before onCreate attaches it.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Only checks for emptiness; the address and port are not checked for format or range
            // here.
            if ((ipEditText.getText().length() == 0) || (portEditText.getText().length() == 0)) {
                okButton.setEnabled(false);
            }
            else {
                okButton.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
}
