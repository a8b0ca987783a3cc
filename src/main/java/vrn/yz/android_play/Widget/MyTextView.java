/*
 * Applies one custom font to every instance of this TextView subclass. The font is loaded once and
 * kept for the process.
 */
package vrn.yz.android_play.Widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the app's display font (assets/fonts/RTWSYueGoTrial-Regular.otf).
 */
public class MyTextView extends TextView {

    /**
     * Static, so the font file is parsed once and shared by all instances and screens.
     */
    private static Typeface typeface;

    public MyTextView(Context context) {
        super(context);
        init(context);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        if (typeface == null) {
            // If this throws, typeface stays null and the next view construction tries again. A
            // missing asset therefore fails every MyTextView until one load succeeds.
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/RTWSYueGoTrial-Regular.otf");
        }
        setTypeface(typeface);
    }
}
