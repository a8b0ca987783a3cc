/*
 * Builds a loading dialog whose text can change before or after it is first shown.
 */
package vrn.yz.android_play.Widget;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import vrn.yz.android_play.R;

/**
 * A spinner with a line of text, shown while a request or a connection is under way. Back closes
 * it; a touch outside does not.
 */
public class CustomLoadingDialog extends android.app.Dialog {

    private String text;
    private TextView tv_loading;

    public CustomLoadingDialog(Context context, String text) {
        super(context, R.style.dialog);
        this.text = text;
        // Only outside touches are disabled. The back key still cancels, as the default for a
        // cancelable Dialog.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        // The views exist only after onCreate, which runs on the first show().
        tv_loading = (TextView) findViewById(R.id.tv_loading);
        tv_loading.setText(text);
    }

    public void setLoadingText(String text) {
        this.text = text;
        // Before the first show tv_loading is still null. The text is then only stored, and
        // onCreate applies it later.
        if (tv_loading != null) {
            tv_loading.setText(text);
        }
    }
}
