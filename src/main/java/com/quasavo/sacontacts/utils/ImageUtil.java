package com.quasavo.sacontacts.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Image helpers for contact photos.
 */
public class ImageUtil {

    // Side of the thumbnails compared by areImagesSimilar.
    private static final int COMPARE_SIZE = 16;

    /**
     * Compares two image files by their 16x16 thumbnails. tolerance is the allowed mean colour
     * difference, from 0 (identical) to 1 (black against white). Files that can't be decoded are
     * not similar.
     */
    public static boolean areImagesSimilar(String path1, String path2, float tolerance) {
        if (path1 == null || path2 == null) {
            return false;
        }
        // The same path counts as similar without decoding either file.
        if (path1.equals(path2)) {
            return true;
        }
        Bitmap b1 = decodeScaled(path1);
        Bitmap b2 = decodeScaled(path2);
        if (b1 == null || b2 == null) {
            return false;
        }
        long diff = 0;
        for (int y = 0; y < COMPARE_SIZE; y++) {
            for (int x = 0; x < COMPARE_SIZE; x++) {
                int p1 = b1.getPixel(x, y);
                int p2 = b2.getPixel(x, y);
                diff += Math.abs(Color.red(p1) - Color.red(p2));
                diff += Math.abs(Color.green(p1) - Color.green(p2));
                diff += Math.abs(Color.blue(p1) - Color.blue(p2));
            }
        }
        // Divides by the largest possible sum, 255 per channel × 3 channels × 256 pixels = 195840,
        // which gives a value from 0 to 1.
        double mean = diff / (255.0 * 3 * COMPARE_SIZE * COMPARE_SIZE);
        return mean <= tolerance;
    }

    private static Bitmap decodeScaled(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        // The aspect ratio is not kept; both images are squeezed to 16x16 so their pixels line up.
        return Bitmap.createScaledBitmap(bitmap, COMPARE_SIZE, COMPARE_SIZE, true);
    }

    /**
     * Decodes the image with its longer side at most maxSide pixels and encodes it as JPEG of at
     * most maxBytes, lowering the quality and then the size until it fits. Returns null when the
     * file can't be decoded.
     */
    public static byte[] decodeImageFileWithStorageLimit(File file, int maxSide, int maxBytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        // inJustDecodeBounds reads only the size; a width or height not above 0 means the file
        // could not be decoded.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        // Sample down by powers of two while the image is at least twice maxSide.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // maxSide must be above 0, or this condition always holds. For example, a 4000 px long
        // side with maxSide 1000 gives 4000/2 = 2000 and 4000/4 = 1000, which pass, then 4000/8 =
        // 500, which stops the loop. So inSampleSize is 4 and the decoded side is about 1000.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            return null;
        }
        // Sampling leaves the side at or above maxSide, so this exact resize brings it down to
        // maxSide.
        bitmap = scaleToMaxSide(bitmap, maxSide);

        while (true) {
            // Tries quality 90, 75, 60, 45 and 30 before shrinking.
            for (int quality = 90; quality >= 30; quality -= 15) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                if (out.size() <= maxBytes) {
                    return out.toByteArray();
                }
            }
            int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
            // At 64 px or less the quality-30 JPEG is returned even when it exceeds maxBytes; this
            // is what ends the loop.
            if (side <= 64) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 30, out);
                return out.toByteArray();
            }
            // Each round cuts the long side to three quarters, e.g. 1000, 750, 562, 421.
            bitmap = scaleToMaxSide(bitmap, side * 3 / 4);
        }
    }

    private static Bitmap scaleToMaxSide(Bitmap bitmap, int maxSide) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int side = Math.max(width, height);
        if (side <= maxSide) {
            return bitmap;
        }
        float scale = (float) maxSide / side;
        // Math.max(1, ...) keeps a very thin image from rounding to 0 pixels, which
        // createScaledBitmap rejects.
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
}
