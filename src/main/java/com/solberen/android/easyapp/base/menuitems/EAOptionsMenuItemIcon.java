/*
 * Holds a dark and a light variant of an icon and picks one for a background color by its EAUtils
 * luminance: above 130 returns the light drawable, and 130 or below returns the dark one.
 */
package com.solberen.android.easyapp.base.menuitems;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.solberen.android.easyapp.base.utilities.general.EAUtils;

public class EAOptionsMenuItemIcon {
    protected Drawable mLightIconDrawable;
    protected Drawable mDarkIconDrawable;

    public EAOptionsMenuItemIcon(Drawable dark, Drawable light){
        mDarkIconDrawable = dark;
        mLightIconDrawable = light;
    }

    /**
     * Both resource ids are resolved at once, so the context is used only during construction.
     */
    public EAOptionsMenuItemIcon(Context context, int dark, int light){
        mDarkIconDrawable = ContextCompat.getDrawable(context, dark);
        mLightIconDrawable = ContextCompat.getDrawable(context, light);
    }

    public Drawable getIconAgainstBackground(int backgroundColor){
        double lum = EAUtils.calculateLuminanceOfAColor(backgroundColor);

        // For example, a luminance of 200 returns the light icon, and exactly 130 returns the dark
        // one.
        if(lum > 130){
            return mLightIconDrawable;
        }else{
            return mDarkIconDrawable;
        }
    }
}
