/*
 * Holds one Bitmap and keeps a process-wide static count of wrappers. The count goes up on each
 * construction and down on each unuse or recycleBitmap, and totalBitmaps reports it.
 */
package com.fentavik.lib;

import android.graphics.Bitmap;

public class BitmapWrapper
{
    private Bitmap _bitmap;
    /**
     * The count is not tied to the bitmap itself. setBitmap leaves it unchanged, and each extra
     * unuse lowers it again.
     */
    private static int _bitmapCounter;

    public BitmapWrapper(Bitmap bmp, String bitmapResName){
        _bitmap = bmp;
        _bitmapCounter++;
    }

    public BitmapWrapper(Bitmap bmp){
        this(bmp, "-");
    }

    public Bitmap bitmap(){
        return _bitmap;
    }

    public void setBitmap(Bitmap value){
        _bitmap = value;
    }

    public void recycleBitmap(){
        if(_bitmap!=null && !_bitmap.isRecycled()){
            recycleBitmap(_bitmap);
        }
        unuse();
    }

    public void unuse(){
        _bitmapCounter--;
    }

    public static int totalBitmaps(){
        return _bitmapCounter;
    }

    public static void recycleBitmap(Bitmap bmp){
    }
}
