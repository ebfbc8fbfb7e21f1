/*
 * Loads an image file scaled down toward a requested size. decodeSampledBitmap first reads only
 * the bounds, passes them to calculateInSampleSize for a power-of-two factor, then decodes the
 * pixels with that factor. The calculator relies on outWidth and outHeight being filled by that
 * first pass.
 */
package com.zendera.tcaudio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * BitmapResizer
 *
 */
public class BitmapResizer {

    /**
     * 画像のリサイズ比率を取得
     *
     * @param options   BitmapFactory.Options
     * @param reqWidth  リサイズ後の希望値
     * @param reqHeight リサイズ後の希望値
     * @return 画像のリサイズ比率
     */
    public static int calculateInSampleSize(final BitmapFactory.Options options,
                                            final int reqWidth, final int reqHeight) {
        // 画像の本来の高さと幅を取得
        final int height = options.outHeight;
        final int width = options.outWidth;
        // One means no downsampling, and every later change doubles it, so the result is always a
        // power of two.
        int inSampleSize = 1;

        if (reqWidth == 0 || reqHeight == 0) {
            return inSampleSize;
        }

        // 引数の値よりも大きい場合のみリサイズ比を計算する
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Doubles while both halved sides stay above the request. For 2000x1500 toward 200x200
            // the halves are 1000 and 750, and it stops at 4 because 750/4 = 187 is not above 200.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }

            // リサイズ後のピクセル数が希望サイズの２倍以下になるようにする
            long totalPixels = width * height / inSampleSize;
            final long totalReqPixelsCap = reqWidth * reqHeight * 2;

            // Then doubles until the halved count fits under twice the requested area. Here
            // 3000000/4 = 750000 against a cap of 80000 steps through 8, 16 and 32 to 64, ending
            // at 46875.
            while (totalPixels > totalReqPixelsCap) {
                inSampleSize *= 2;
                totalPixels /= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * 画像をリサイズして読み込むメソッド
     *
     * @param path      元画像ファイル名
     * @param reqWidth  リサイズ後の希望値
     * @param reqHeight リサイズ後の希望値
     * @return リサイズ後の画像ファイル
     */
    public static Bitmap decodeSampledBitmap(final String path, final int reqWidth, final int reqHeight) {
        // リサイズ比率を求めるための処理
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With bounds only, decodeFile returns no bitmap and just fills outWidth and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // リサイズ後の値を計算
        Logger.logDebug("ImageResizeUtil", "reqWidth = " + reqWidth + ", reqHeight = " + reqHeight);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        Logger.logDebug("ImageResizeUtil", "options.inSampleSize = " + options.inSampleSize);

        // リサイズ後の画像を作成
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, options);
    }
}
