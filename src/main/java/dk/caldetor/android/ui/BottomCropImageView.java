/*
 * Scales the image uniformly so it covers the whole view, keeping its top-left corner pinned so
 * any overflow is cut off at the right or bottom edge. The matrix scale type set by each
 * constructor makes the view draw with the image matrix that setFrame rebuilds on every layout.
 */
package dk.caldetor.android.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BottomCropImageView extends ImageView {
    public BottomCropImageView(Context context) {
        super(context);
        setup();
    }

    public BottomCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public BottomCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int frameLeft, int frameTop, int frameRight, int frameBottom) {
        // Without a drawable there is nothing to scale yet.
        if (this.getDrawable() == null) {
            return super.setFrame(frameLeft, frameTop, frameRight, frameBottom);
        }
        Matrix matrix = this.getImageMatrix();
        float scaleX = (float) (frameRight - frameLeft) / (float) this.getDrawable().getIntrinsicWidth();
        float scaleY = (float) (frameBottom - frameTop) / (float) this.getDrawable().getIntrinsicHeight();
        float scale = scaleX;
        if (scaleY > scaleX) {
            scale = scaleY;
        }
        // Takes the larger ratio so both sides cover the frame, pivoting at the origin with no
        // translation. For example, a 200x100 frame and a 100x100 drawable give scaleX 2 and
        // scaleY 1, so the scale is 2 and the bottom 100 px of the 200x200 image are cropped.
        matrix.setScale(scale, scale, 0, 0);
        this.setImageMatrix(matrix);
        return super.setFrame(frameLeft, frameTop, frameRight, frameBottom);
    }
}
