/*
 * A stand-in for the android-gif-drawable library (pl.droidsonroids.gif), whose GifImageView needs
 * that library's Android-only native decoder. Here it is a plain ImageView; a GifDrawable set on it
 * shows the GIF's picture.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
