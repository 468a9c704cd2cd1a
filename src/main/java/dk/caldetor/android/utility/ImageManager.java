/*
 * Crops a bitmap to a centred circle, and writes bitmaps as JPEG files into the app's private
 * files folder.
 */
package dk.caldetor.android.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers for profile photos.
 */
public class ImageManager {

    /**
     * @return a new bitmap holding the largest centred circle of the source; the source is kept
     */
    public static Bitmap makeImageCircular(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Canvas canvas = new Canvas(output);
        // Shifts the source so its centre lands on the output's centre. A 200×100 source gives
        // size 100 and a shift of −50, 0, so the circle drawn at (100, 50) with radius 50 fills
        // the 100×100 output.
        canvas.translate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        paint.setShader(shader);
        // Pixels outside the circle keep the new bitmap's transparent start.
        canvas.drawCircle(source.getWidth() / 2f, source.getHeight() / 2f, size / 2f, paint);
        return output;
    }

    /**
     * Writes the bitmap as a JPEG into the app's files folder.
     *
     * @return the written file
     */
    public static File saveImageLocally(Context context, String name, Bitmap bitmap) {
        File file = new File(context.getFilesDir(), name);
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Quality is 90 of 100. An existing file of that name is overwritten, and the file is
            // returned even when writing failed.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
}
