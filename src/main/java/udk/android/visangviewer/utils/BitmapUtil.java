/*
 * Renders a PDF page to a Bitmap through the shared PDFLibrary instance, writes bitmaps to files,
 * and shrinks image files in place until they fit a byte limit. makePdfThumbnail chains
 * getPdfThumbnail into a JPEG write. The save methods differ only in format defaults and in
 * whether they recycle the bitmap, and the two resize methods differ only in re-encoding as JPEG
 * or PNG. Caught I/O errors are logged or ignored rather than thrown.
 */
package udk.android.visangviewer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import udk.android.reader.lib.PDFLibrary;

public class BitmapUtil {

    private static String TAG = "BitmapUtil";

    public static synchronized Bitmap getPdfThumbnail(Context context, String target) {
        return getPdfThumbnail(context, target, 1.0f);
    }

    /**
     * Synchronized on BitmapUtil.class because each call opens, renders and closes the one
     * instance from PDFLibrary.getInstance(), so overlapping calls through these methods cannot
     * interleave on it. Any exception is logged and yields null, and errors from close are
     * ignored.
     */
    public static synchronized Bitmap getPdfThumbnail(Context context, String target, float scale) {
        PDFLibrary pdfLibrary = PDFLibrary.getInstance();
        Bitmap pageBitmap = null;

        try {
            pdfLibrary.open(context, target);

            // The page argument is fixed at 1 and only scale varies; the two-argument overload
            // passes 1.0f.
            int pageNoWidth = 1;
            pageBitmap = pdfLibrary.getRenderedSinglePageBitmap(pageNoWidth, scale);

        } catch (Exception e) {
            LogEx.e(e);
        } finally {
            if (pdfLibrary != null) {
                try {
                    pdfLibrary.close();
                } catch (Exception e) {
                }

            }
        }

        return pageBitmap;
    }

    /**
     * Returns false when rendering yields null. Otherwise it writes a JPEG at quality 100 and
     * recycles the bitmap even if the write failed.
     */
    public static boolean makePdfThumbnail(Context context, String target, String filePath) {
        Bitmap pageBitmap = getPdfThumbnail(context, target);

        boolean retValue = false;

        if (pageBitmap != null) {
            OutputStream out = null;
            try {
                out = new FileOutputStream(filePath);
                pageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                retValue = true;
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                retValue = false;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
                if (pageBitmap != null) pageBitmap.recycle();
            }
        }

        return retValue;
    }

    public static boolean saveBitmapFile(Bitmap bmap, String filePath) {
        return saveBitmapFile(bmap, filePath, Bitmap.CompressFormat.JPEG, 100);
    }

    /**
     * Recycles bmap in the finally block whether or not the write succeeded, so callers must not
     * use it afterwards. A null bmap returns false without touching the file.
     */
    public static boolean saveBitmapFile(Bitmap bmap, String filePath, Bitmap.CompressFormat ext, int quality) {
        boolean retValue = false;

        if (bmap != null) {
            OutputStream out = null;
            try {
                out = new FileOutputStream(filePath);
                bmap.compress(ext, quality, out);
                out.flush();
                out.close();
                retValue = true;
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                retValue = false;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }

                if (bmap != null) bmap.recycle();
            }
        }

        return retValue;
    }

    /**
     * Performs the same write as saveBitmapFile but leaves bmap usable; the caller is responsible
     * for recycling it.
     */
    public static boolean saveBitmapFileWithoutRecycle(Bitmap bmap, String filePath, Bitmap.CompressFormat ext, int quality) {
        boolean retValue = false;

        if (bmap != null) {
            OutputStream out = null;
            try {
                out = new FileOutputStream(filePath);
                bmap.compress(ext, quality, out);
                out.flush();
                out.close();
                retValue = true;
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                retValue = false;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }

            }
        }

        return retValue;
    }

    /**
     * Shrinks a JPEG file in place until its length is at most size bytes and returns the final
     * length. If the file can no longer be decoded, it returns the current length.
     */
    public static long resizeBitmap(File fimage, long size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // Each pass decodes at half the width and height of the current file, so the pixel count
        // falls to about a quarter per pass.
        options.inSampleSize = 2;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        String strImageFullPath = fimage.getAbsolutePath();

        long imageFileSize = fimage.length();

        while (true) {
            if (imageFileSize <= size)
                return imageFileSize;

            // When the file exceeds the limit by more than 4,194,304 bytes, the factor becomes 4,
            // and because options is reused it stays 4 for later passes. For example, a
            // 6,000,000-byte file with a 1,000,000-byte limit is 5,000,000 over, so it is decoded
            // at a quarter of each dimension.
            if (imageFileSize - size > 1024 * 1024 * 4) {
                options.inSampleSize = 4;
            }

            Bitmap bitmap = BitmapFactory.decodeFile(strImageFullPath, options);
            if (bitmap == null)
                return imageFileSize;

            OutputStream out = null;

            try {
                // The re-encoded bitmap overwrites the source file, so the original image is lost
                // after the first pass.
                out = new FileOutputStream(strImageFullPath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } catch (IOException e) {
                LogEx.e(TAG, e.toString());
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }

                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }

            File fimagetmp = new File(strImageFullPath);
            imageFileSize = fimagetmp.length();
        }

    }

    /**
     * Runs the same loop as resizeBitmap but re-encodes as PNG, so the file stays PNG after each
     * pass.
     */
    public static long resizeBitmapPng(File fimage, long size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = 2;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        String strImageFullPath = fimage.getAbsolutePath();

        long imageFileSize = fimage.length();

        while (true) {
            if (imageFileSize <= size)
                return imageFileSize;

            if (imageFileSize - size > 1024 * 1024 * 4) {
                options.inSampleSize = 4;
            }

            Bitmap bitmap = BitmapFactory.decodeFile(strImageFullPath, options);
            if (bitmap == null)
                return imageFileSize;

            OutputStream out = null;

            try {
                out = new FileOutputStream(strImageFullPath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            } catch (IOException e) {
                LogEx.e(TAG, e.toString());
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }

                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }

            File fimagetmp = new File(strImageFullPath);
            imageFileSize = fimagetmp.length();
        }

    }
}
