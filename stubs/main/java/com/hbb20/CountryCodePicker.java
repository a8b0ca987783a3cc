/*
 * Stand-in for CountryCodePicker (com.hbb20), which no registry serves for the support library: written
 * from its caller (RegisterActivity). Shows the selected country's calling code (China's, +86, at first);
 * a tap opens a list of countries to change it. The phone field registered with it is made a phone-number
 * field.
 */
package com.hbb20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class CountryCodePicker extends TextView {

    /**
     * Only these ten countries are offered; the library's picker lists every country.
     */
    private static final String[] COUNTRIES = {"China", "Hong Kong", "Macao", "Taiwan", "United States",
            "United Kingdom", "Japan", "South Korea", "Singapore", "Australia"};
    private static final int[] CODES = {86, 852, 853, 886, 1, 44, 81, 82, 65, 61};

    private int mSelected = 0;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        showSelected();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                choose();
            }
        });
    }

    /**
     * Only sets the input type; the library also formats the number as it is typed and checks it
     * against the selected country.
     */
    public void registerCarrierNumberEditText(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
    }

    private void choose() {
        String[] items = new String[COUNTRIES.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = COUNTRIES[i] + "  +" + CODES[i];
        }
        new AlertDialog.Builder(getContext())
                .setSingleChoiceItems(items, mSelected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSelected = which;
                        showSelected();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void showSelected() {
        setText("+" + CODES[mSelected]);
    }
}
