/*
 * Builds a dialog from the dialog_custom layout with a title, a message and two buttons. The
 * Builder collects texts and click listeners, and create wires them to the layout's views. A click
 * passes the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE to the listener.
 */
package com.quanoza.PlayModule.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import com.quanoza.R;

/** The app's confirmation dialog: a title, a message and two buttons. */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    /**
     * Each setter returns the builder so calls can be chained, and create can be called more than
     * once to build separate dialogs.
     */
    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            // The content view must be set before the findViewById calls below, or they find
            // nothing.
            dialog.setContentView(R.layout.dialog_custom);
            ((TextView) dialog.findViewById(R.id.dialogTitle)).setText(title);
            ((TextView) dialog.findViewById(R.id.dialogMessage)).setText(message);
            Button positive = dialog.findViewById(R.id.positiveButton);
            positive.setText(positiveText);
            // The click does not dismiss the dialog; the listener gets the dialog and must dismiss
            // it if needed.
            positive.setOnClickListener(v -> positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE));
            Button negative = dialog.findViewById(R.id.negativeButton);
            negative.setText(negativeText);
            // Wired like the positive button, but passes BUTTON_NEGATIVE.
            negative.setOnClickListener(v -> negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE));
            return dialog;
        }
    }
}
