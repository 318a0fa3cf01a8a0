/*
 * Builds raw printer command byte arrays: fixed commands for reset, alignment, bold, font size and
 * paper cut, plus helpers that join commands and turn a bitmap into 24-dot band image data.
 * fitToReceipt produces a bitmap of fixed size that toRasterBytes can encode, and concat joins any
 * of the arrays into one buffer.
 */
package com.lansafen.derick.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

public class PrinterCommands {

    //初始化打印机 (ESC @)
    public static byte[] initPrinter() {
        return new byte[]{0x1B, 0x40};
    }

    //选择打印模式 (ESC !), 模式固定为0
    public static byte[] setFontMode(int mode){
        byte command[] = new byte[3];
        command[0] = 0x1B;
        command[1] = 0x21;
        return command;
    }

    public static byte[] alignLeft() {
        return new byte[]{0x1B, 0x61, 0x00};
    }

    public static byte[] alignCenter() {
        return new byte[]{0x1B, 0x61, 0x01};
    }

    public static byte[] alignRight() {
        return new byte[]{0x1B, 0x61, 0x02};
    }

    //走纸并切纸 (GS V)
    public static byte[] feedPaperAndCut() {
        return new byte[]{0x1D, 0x56, 66, 0};
    }

    //setting bold
    public static byte[] boldOff() {
        return new byte[]{0x1B, 0x45, 0x00};
    }

    public static byte[] boldOn() {
        return new byte[]{0x1B, 0x45, 0x0F};
    }

    //setting font
    public static byte[] setFontSize(int size) {
        // Both nibbles of the size byte hold size minus one, so size 3 gives 0x22; any size
        // outside 1 to 8 leaves 0, the same as size 1.
        byte a = 0;
        switch (size) {
            case 1:
                a = 0x00;
                break;
            case 2:
                a = 0x11;
                break;
            case 3:
                a = 0x22;
                break;
            case 4:
                a = 0x33;
                break;
            case 5:
                a = 0x44;
                break;
            case 6:
                a = 0x55;
                break;
            case 7:
                a = 0x66;
                break;
            case 8:
                a = 0x77;
                break;
        }
        return new byte[]{0x1D, 0x21, a};
    }

    //设置纸张走纸行数
    public static byte[] feedLines(int lines){
        // One line-feed byte per line; 0 gives an empty array and a negative count throws
        // NegativeArraySizeException.
        byte[] command = new byte[lines];
        for(int i = 0; i < lines; i++) {
            command[i] = 0x0A;
        }
        return command;
    }

    public static byte[] concat(byte[][] arrays) {
        int totalLength = 0;
        // The first pass sizes the result exactly and the second copies the arrays in order; a
        // null inner array throws NullPointerException.
        for (int i=0; i < arrays.length; i++) {
            totalLength += arrays[i].length;
        }

        byte[] command = new byte[totalLength];
        int position = 0;
        for (int i=0; i < arrays.length; i++) {
            byte[] value = arrays[i];

            for (int j=0; j < arrays[i].length; j++){
                command[position++] = value[j];
            }
        }

        return command;
    }

    public static byte[] toRasterBytes(Bitmap bitmap) {
        // Rows are grouped into bands of 24, rounded up, and the buffer is the larger of two
        // estimates; bytes past the last band stay zero. For 277x100 there are 5 bands of 6 +
        // 277*3 = 837 bytes, 4188 used in a 4462-byte buffer.
        int bands = (bitmap.getHeight() + 23) / 24;
        byte[] data = new byte[Math.max(bitmap.getWidth() * bitmap.getHeight() / 8 + 1000,
                3 + bands * (6 + bitmap.getWidth() * 3))];
        data[0] = 0x1B;
        data[1] = 0x33;
        data[2] = 0x00;

        int k = 3;

        // Comparing against a float division runs once per band including a partial last band, for
        // example 5 times for a height of 100.
        for (int j = 0; j < bitmap.getHeight() / 24.0f; j++) {

            //ESC 帯 24
            data[k++] = 0x1b;
            data[k++] = 0x2a;
            data[k++] = 0x21;

            // The width goes out as a low byte then a high byte, so 277 becomes 21 and 1.
            data[k++] = (byte) (bitmap.getWidth() % 256);
            data[k++] = (byte) (bitmap.getWidth() / 256);

            for (int i = 0; i < bitmap.getWidth();i++) {
                for (int m = 0; m < 3; m++) {		//ESC 帯 24
                    for (int n = 0; n < 8; n++) {
                        int q = getPixelDarkBit(i,j*24+m*8+n,bitmap);
                        // This doubles the byte and adds the new bit, packing 8 vertical pixels
                        // top-first into the high bits; dark, light, light, dark, then four light
                        // pixels give binary 10010000.
                        data[k] += data[k] + q;
                    }
                    ++k;
                }
            }
            data[k++] = 0x0a;
        }
        return data;
    }

    //return nonzero (true) if pixel is "dark"
    public static byte getPixelDarkBit (int pixel, int row, Bitmap bitmap) {
        int pixelColor;
        int color;

        // Rows past the bottom of the image, as in a partial last band, come out as blank dots.
        if (pixel >= bitmap.getWidth() || row >= bitmap.getHeight()) {
            return 0;
        }

        int colorThreshold = 0x80;

        pixelColor = bitmap.getPixel(pixel, row);
        // A pixel is dark when its weighted brightness is below 128, with alpha ignored; pure red
        // has luminance 76 and so prints.
        color = luminance((0xFF0000 & pixelColor) >> 16,(0x00FF00 & pixelColor) >> 8,(0x0000FF & pixelColor));
        return (byte)(color < colorThreshold? 1:0);
    }

    //return luminance of pixel color, from 0 (black) to 255 (white)
    private static int luminance(int r, int g, int b) {
        return (int)(0.299 * r + 0.587 * g + 0.114 * b);
    }

    public static Bitmap fitToReceipt(Bitmap bitmap){

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        final int scaledWidth = 277;
        // The bitmap is stretched onto a white 277x100 canvas, so its aspect ratio is not kept and
        // transparent areas come out white.
        Bitmap newBmp = Bitmap.createBitmap(scaledWidth, 100, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(newBmp);
        Rect scaleSrc = new Rect(0, 0, width, height);
        Rect scaleDest = new Rect(0, 0, scaledWidth, 100);

        cv.drawColor(Color.WHITE);
        cv.drawBitmap(bitmap, scaleSrc, scaleDest, null);
        return newBmp;

    }
}
