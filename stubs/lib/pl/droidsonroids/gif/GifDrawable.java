/*
 * A stand-in for the android-gif-drawable library (pl.droidsonroids.gif), whose GifDrawable decodes
 * and animates through that library's Android-only native code. This one decodes the GIF resource
 * with BitmapFactory and shows its first picture, without animation.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable {

    /**
     * @throws Resources.NotFoundException when id names no resource
     * @throws IOException when the resource is not a picture that can be decoded
     */
    public GifDrawable(Resources res, int id) throws Resources.NotFoundException, IOException {
        super(res, decode(res, id));
    }

    private static Bitmap decode(Resources res, int id) throws IOException {
        InputStream in = res.openRawResource(id);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("resource " + res.getResourceName(id) + " is not a picture");
            }
            return bitmap;
        } finally {
            in.close();
        }
    }

    /**
     * Sets the animation speed factor. The stand-in shows a still picture, so there is no frame
     * timing for the factor to change.
     */
    public void setSpeed(float factor) {
    }
}
