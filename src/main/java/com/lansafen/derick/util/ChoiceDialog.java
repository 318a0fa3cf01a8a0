/*
 * Shows a list dialog with a bold title and a cancel button, then tells a listener which value was
 * picked or that the user cancelled. Each showChoices call builds and shows a new dialog from the
 * stored context and title.
 */
package com.lansafen.derick.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.TextView;

import com.lansafen.derick.ui.activity.MainActivity;

/**
 * Description：选择弹出框
 *
 */
public class ChoiceDialog {
    Context context;
    String title;
    AlertDialog.Builder dialogBuilder;
    public interface OnChoiceListener{
        void onChoose(String value,String label);
        void onCancel();
    }
    public ChoiceDialog(Context context, String title) {
        this.context = context;
        this.title = title;
    }
    /**
     * values and texts are parallel arrays: the tapped index reads both, so values must be at
     * least as long as texts. listener must not be null, since both buttons call it.
     */
    public ChoiceDialog showChoices(final String[] values, final String[] texts, final OnChoiceListener listener){
        dialogBuilder = new AlertDialog.Builder(context);
        // With cancel turned off, back presses and outside taps do nothing, so only an item or the
        // cancel button closes the dialog.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setItems(texts, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onChoose(values[which],texts[which]);
            }
        });
        dialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onCancel();
            }
        });
        TextView textView = new TextView(context);
        textView.setTextSize(MainActivity.textSizePx+2);
        textView.setText(title);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setPadding(50,50,20,20);
        dialogBuilder.setCustomTitle(textView);

        dialogBuilder.show();
        return this;
    }

}
