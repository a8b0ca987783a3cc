/*
 * Holds small Glide helpers for the screens, here a one-call circular image load with a default
 * icon.
 */
package vrn.yz.android_play.Utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;

import vrn.yz.android_play.R;

/**
 * Glide loads used by several screens.
 */
public class ImageLoader {

    /**
     * Loads the image at url cut to a circle. An empty or null url (not logged in, no avatar)
     * leaves the default icon.
     */
    public static void withCircle(Context context, ImageView imageView, String url) {
        RequestOptions options = RequestOptions.bitmapTransform(new CircleCrop())
                .placeholder(R.drawable.default_icon);
        // Glide.with(context) ties the load to that context's lifecycle, so the request stops with
        // the Activity that started it.
        Glide.with(context).load(url).apply(options).into(imageView);
    }
}
