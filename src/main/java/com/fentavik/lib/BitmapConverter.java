/*
 * Loads an image from a content Uri, downsampled and rotated. setSourceBitmapUri must come first:
 * it installs the Uri stream provider and decodes only the image size into _width and _height.
 * decodeRatio turns that size into a sample size. decodeBitmap opens a fresh stream, decodes, and
 * rotates by the EXIF orientation passed in; decodeByteArray then compresses the result to JPEG at
 * _quality.
 */
package com.fentavik.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import com.dorsaza.radarnow.util.appcontext.App;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

// класс обьекты которого занимаются низкоуровневой
// работой с Bitmap: преобразование из стрима, уменьшение размеров, поворот.
public class BitmapConverter {
    private Uri _sourceBitmapUri;
    private int _quality = 80;
    private StreamProvider _sourceStreamProvider;
    private int _width;
    private int _height;
    public void setSourceBitmapUri(Uri uri){
        _sourceBitmapUri = uri;
        _sourceStreamProvider = new StreamProviderUri();
        decodeBitmapBounds();
    }

    /**
     * With inJustDecodeBounds set, only the header is read and no pixels are allocated. If the
     * stream cannot be opened, the previous size is kept.
     */
    private void decodeBitmapBounds()
    {
        Rect outRect = new Rect();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        InputStream stream = null;
        try {
            stream = sourceStream();
            BitmapFactory.decodeStream(stream, outRect, options);
            _width = options.outWidth;
            _height = options.outHeight;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(stream);
        }
    }

    /**
     * The larger of the two ceiling ratios is chosen so both sides fit the request. For 4000x3000
     * requested as 1000x1000, the ratios are 4 and 3, so the result is 4. BitmapFactory may round
     * inSampleSize down to a power of two.
     */
    private int decodeRatio(int reqWidth, int reqHeight)
    {
        int ratioL = (int)Math.ceil((float)_width / reqWidth);
        int ratioP = (int)Math.ceil((float)_height / reqHeight);
        if (ratioP <= 1 && ratioL <= 1)
            return 1;
        return Math.max(ratioP, ratioL);
    }

    public Bitmap decodeBitmap(int reqWidth, int reqHeight, int orientation)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // читаем все данные для работы с ним
        options.inJustDecodeBounds = false;
        // уменьшаем изображение без учета Bounds ImageView
        options.inSampleSize = decodeRatio(reqWidth, reqHeight);
        InputStream stream = null;
        try {
            stream = sourceStream();
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);

            int orientationDegree = 0;

            // Only the three pure rotations map to degrees. Any other tag, such as a flip, leaves
            // the image unrotated.
            switch(orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientationDegree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientationDegree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientationDegree = 270;
                    break;
                default:
                    break;
            }

            Bitmap rotatedBitmap = bitmap;
            if (orientationDegree!=0 && bitmap != null){
                Matrix mat = new Matrix();
                mat.postRotate(orientationDegree);
                // Rotates the whole decoded image with filtering. For 90 and 270, width and height
                // swap.
                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
            }
            return rotatedBitmap;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(stream);
        }
        // Reached only after a FileNotFoundException.
        return null;
    }

    /**
     * Close failures are printed, not thrown, so a failed close never hides the decode result.
     */
    private static void closeQuietly(InputStream stream) {
        if (stream == null)
            return;
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public byte[] decodeByteArray(int reqWidth, int reqHeight, int orientation)
    {
        Bitmap bitmap = decodeBitmap(reqWidth, reqHeight, orientation);
        if (bitmap == null)
            return null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Always JPEG at _quality, 80 unless changed, whatever the source format.
        bitmap.compress(Bitmap.CompressFormat.JPEG, _quality, bos);
        byte[] array = bos.toByteArray();
        return array;
    }

    /**
     * The base provider yields a null stream.
     */
    class StreamProvider
    {
        public InputStream getStream() throws FileNotFoundException
        {
            return null;
        }
    }

    class StreamProviderUri extends StreamProvider
    {
        @Override
        public InputStream getStream() throws FileNotFoundException
        {
            // Reads the outer _sourceBitmapUri at call time, so each decode reopens the current
            // Uri.
            return App.context().getContentResolver().openInputStream(_sourceBitmapUri);
        }
    }

    public InputStream sourceStream() throws FileNotFoundException
    {
        return _sourceStreamProvider != null ? _sourceStreamProvider.getStream() : null;
    }
}
