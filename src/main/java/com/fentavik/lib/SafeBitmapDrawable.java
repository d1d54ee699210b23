package com.fentavik.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

/**
 * BitmapDrawable that logs its name when drawing fails.
 */
public class SafeBitmapDrawable extends BitmapDrawable
{
    /**
     * Name of this object for helping diagnostics when drawing fails.
     */
    protected String name;

    /**
     * Create the SafeBitmapDrawable using default name.
     */
    public SafeBitmapDrawable(Bitmap bitmap)
    {
        this(bitmap, getDefaultName());
    }

    /**
     * Create the SafeBitmapDrawable using specific name.
     * @param bitmap The Bitmap to draw.
     * @param name The name of this object for helping diagnostics when drawing fails.
     */
    public SafeBitmapDrawable(Bitmap bitmap, String name)
    {
        super(bitmap);

        this.name = name;
    }

    /**
     * Actual default name of this object in case no name was provided.
     * @return The String to be used as the name for this object in diagnostics.
     */
    public static String getDefaultName()
    {
        StackTraceElement[] arr = Thread.currentThread().getStackTrace();

        return TextUtils.join("\n", arr);
    }

    /**
     * Draws the bitmap as usual.
     * If drawing throws, the name of this drawable is logged and the exception is rethrown.
     */

    @Override
    public void draw(Canvas canvas)
    {
        try
        {
            super.draw(canvas);
        }
        catch (RuntimeException e)
        {
            MightyLog.i("Problem of drawing our Drawable: " + name);

            throw e;
        }
    }

}
