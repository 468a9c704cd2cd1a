/*
 * Maps the colour resource id stored by PreferenceDataManager to one of the app themes, and tints
 * drawables at run time. Screens call setTheme before inflating their layout.
 */
package dk.caldetor.android.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import dk.caldetor.android.R;
import dk.caldetor.android.utility.PreferenceDataManager;

/**
 * Applies the stored colour to screens and drawables.
 */
public class ColorFlags {

    /**
     * Sets the theme of the stored colour. Views inflated after this call take its colours.
     */
    public static void setTheme(Activity activity) {
        // Switches on the colour resource id itself, which is the same value ChangeColorActivity
        // stores.
        switch (PreferenceDataManager.getColor(activity)) {
            case R.color.blue:
                activity.setTheme(R.style.AppTheme_Blue);
                break;
            case R.color.green:
                activity.setTheme(R.style.AppTheme_Green);
                break;
            case R.color.orange:
                activity.setTheme(R.style.AppTheme_Orange);
                break;
            case R.color.blackish:
                activity.setTheme(R.style.AppTheme_Blackish);
                break;
            // Purple and any unknown or unset value both land here, so a screen always gets a
            // theme.
            default:
                activity.setTheme(R.style.AppTheme_Purple);
                break;
        }
    }

    /**
     * Returns a copy of the drawable tinted with the colour resource; the shared drawable is left
     * as it is.
     */
    public static Drawable getTintedDrawable(Context context, @DrawableRes int drawableRes, @ColorRes int colorRes) {
        // mutate gives this drawable its own state, so the tint does not spread to other users of
        // the same resource. wrap lets DrawableCompat tint it on older platform versions.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorRes));
        return drawable;
    }
}
