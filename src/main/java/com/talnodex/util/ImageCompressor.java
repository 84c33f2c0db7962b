/*
 * Makes a downscaled JPEG copy of an image under the external storage directory and returns its
 * path. Names that already match the copy naming scheme, and paths without an extension, come back
 * unchanged. A copy is named from the user id and a 17-digit formatted time. The singleton keeps a
 * static context set by each getInstance call, so getInstance must run before getCompressedPath;
 * any failure during compression returns an empty string.
 */
package com.talnodex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.lidroid.xutils.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 图片压缩并生成临时文件
 */
public class ImageCompressor {
    /**
     * Shared by all callers and overwritten on every getInstance call, so the last context passed
     * is the one used.
     */
    private static Context context;
    private static final ImageCompressor instance = new ImageCompressor();

    private ImageCompressor() {

    }

    public static ImageCompressor getInstance(Context con) {
        context = con;
        return instance;
    }

    /**
     * A path whose file name has no dot, e.g. "/sdcard/a/photo", yields an empty name and is
     * returned unchanged.
     */
    public String getCompressedPath(String filePath, long time) {
        String name = getFileNameWithoutExtension(filePath);
        if (TextUtils.isEmpty(name)) {
            return filePath;
        } else {
            //判断该文件是否已经在tmp文件夹中
            if (isInTempDir(name)) {
                return filePath;
            } else {
                //开始做压缩
                return compressImage(filePath, time);
            }
        }
    }

    private boolean isInTempDir(String name) {
        //获取匹配器
        Pattern p = Pattern.compile("._\\d{17}+");
        Matcher m = p.matcher(name);
        return m.find();
    }

    private String getFileNameWithoutExtension(String filePath) {
        String substr = "";
        if (!TextUtils.isEmpty(filePath)) {
            // Keeps the text after the last slash up to the first dot, e.g. "/x/a.b.jpg" gives
            // "a".
            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
            if (fileName.contains(".")) {
                substr = fileName.substring(0, fileName.indexOf("."));
            }
        }
        return substr;
    }

    private String compressImage(String filePath, long time) {
        File src = new File(filePath);
        // The same user and time always give the same name, so repeating a call overwrites the
        // earlier copy.
        String fileName = UserSession.getUserId(context) + "_" + NetworkUtil2.formatTime(String.valueOf(time), "yyyyMMddHHmmssSSS") + ".jpg";
        String savePath = Environment.getExternalStorageDirectory() + "/talnodex/pictmp/";
        File saveDir = new File(savePath);
        // The mkdirs result is not checked; if the directory is missing the stream below throws
        // and the method returns "".
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }

        File saveFile = new File(savePath + fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(saveFile);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, opts);
            int src_height = opts.outHeight;
            int src_width = opts.outWidth;
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int dst_width = wm.getDefaultDisplay().getWidth();
            int dst_height = wm.getDefaultDisplay().getHeight();
            // Portrait sources are compared with screen height and width; landscape sources with
            // the two swapped. Unless both sides exceed their targets, inSampleSize keeps its
            // default of 1.
            if (src_height > src_width) {
                if (src_height > dst_height && src_width > dst_width) {
                    int height_ratio = src_height / dst_height;
                    int width_ratio = src_width / dst_width;
                    // E.g. a 2200x6000 source on a 1080x1920 screen: height ratio 3 and width
                    // ratio 2, so 2 is used; with 3000x4000 both ratios are 2 and the height ratio
                    // is used. The decoder rounds the value down to a power of two.
                    if (height_ratio > width_ratio && height_ratio > 1 && width_ratio > 1) {
                        opts.inSampleSize = width_ratio;
                    } else {
                        opts.inSampleSize = height_ratio;
                    }
                }
            } else {
                if (src_height > dst_width && src_width > dst_height) {
                    int height_ratio = src_height / dst_width;
                    int width_ratio = src_width / dst_height;
                    if (height_ratio > width_ratio && height_ratio > 1 && width_ratio > 1) {
                        opts.inSampleSize = width_ratio;
                    } else {
                        opts.inSampleSize = height_ratio;
                    }
                }
            }
            opts.inJustDecodeBounds = false;
            // A file that cannot be decoded gives a null bitmap, so compress throws and the catch
            // returns "".
            Bitmap bm = BitmapFactory.decodeFile(filePath, opts);
            // Always re-encoded as JPEG at quality 80, whatever the source format.
            bm.compress(Bitmap.CompressFormat.JPEG, 80, out);

            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("Test", "copy image fail!!!!");
            IOUtils.closeQuietly(out);
            // Failure returns an empty string, not the original path, so callers must check for
            // it.
            return "";
        }
        Log.i("Test", "copy file path:" + savePath + fileName);
        return savePath + fileName;

    }
}
