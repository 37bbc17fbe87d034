/*
 * Renders a string as a square black-and-white QR code bitmap of the requested pixel size. It
 * returns null for null or empty input, or when ZXing fails to encode the string.
 */
package com.talmelia.hospital.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class QrCodeUtil {

    public static Bitmap createQrCode(String qrString,int size){
        Bitmap bitmap =null;

        try{
            QRCodeWriter qCode = new QRCodeWriter();
            if(qrString==null||"".equals(qrString)||qrString.length()<1){
                return null;
            }

            qCode.encode(qrString, BarcodeFormat.QR_CODE, size, size);
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            // The UTF-8 hint makes ZXing encode non-ASCII text in that character set.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            BitMatrix matrix = new QRCodeWriter().encode(qrString,
                    BarcodeFormat.QR_CODE, size, size, hints);
            int width = size;
            int height = size;

            // Holds one ARGB int per pixel in row-major order: for size 200 that is 40000 entries,
            // and pixel (x, y) sits at y*200 + x.
            int[] pixels = new int[width * height];

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        // Set modules become opaque black and the rest opaque white, since the
                        // alpha byte is ff in both.
                        pixels[y * width + x] = 0xff000000;
                    }
                    else
                    {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }

            }
            bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);

            // The stride equals width because the array holds rows back to back with no padding.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        }catch (WriterException exception) {
            exception.printStackTrace();


        }
        return bitmap;
    }
}
