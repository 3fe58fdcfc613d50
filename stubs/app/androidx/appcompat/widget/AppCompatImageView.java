package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for androidx.appcompat's AppCompatImageView, the one appcompat class that ZoomImageView
 * uses. The real one is served only as an AAR whose classes need R classes that only Android's
 * Gradle build generates; ZoomImageView needs nothing of it beyond ImageView.
 */
public class AppCompatImageView extends ImageView {
    public AppCompatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
