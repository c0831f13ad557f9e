/*
 * Decodes, crops, scales, greys and saves bitmaps, and loads web images through a file cache in
 * which each URL maps to a file named by its MD5 in a given directory. getURLImage returns the
 * cached bitmap when that file decodes; otherwise it asks BaseApp to download the file and returns
 * null. setURLImageView builds on that path by shrinking the bitmap to the view's width before
 * setting it. Every decode first checks bounds with isImage, then retries on OutOfMemoryError with
 * a growing sample size, up to four tries, and shows a low-memory toast on the last one.
 */
package milo.android.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.util.Pair;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import milo.android.app.base.BaseApp;
import milo.android.app.base.BaseLog;
import milo.android.app.bshi.R;
import milo.android.app.model.DownloadInfo;
import milo.android.app.widget.AutoRecycleImageView;

public class ImageUtils {
  /**
   * Passed as both inPurgeable and inInputShareable in every file decode here; getResourceBmp sets
   * true directly instead.
   */
  private static final boolean sPurgeable = false;

  /**
   * 判断图片是否是正方形，如果不是，将其转化为正方形。
   *
   * @param bitmap : 需要转化的图
   * @return 转化完成的图
   */
  public static Bitmap squareBitmap(Bitmap bitmap) {
    // A null or recycled input yields null, so callers can chain this after a failed decode.
    if (null != bitmap && !bitmap.isRecycled()) {
      if (bitmap.getWidth() != bitmap.getHeight()) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The side of the square is the shorter edge, and the crop is centred on the longer one: a
        // 400x300 bitmap gives clip 300, x offset (400-300)/2 = 50 and y offset 0, so the middle
        // 300x300 is kept.
        int clip = (width > height) ? height : width;
        bitmap = Bitmap.createBitmap(
            bitmap,
            (width > height) ? (width - height) / 2 : 0,
            (width > height) ? 0 : (height - width) / 2,
            clip,
            clip,
            null,
            false);
      }
    } else {
      bitmap = null;
    }

    return bitmap;
  }

  /**
   * Decodes the file and scales it down to desWidth; the decoded bitmap is recycled when a scaled
   * copy replaces it.
   */
  public static Bitmap resizeBitmap(String imageFile, int desWidth) {
    Bitmap bmp = getFileBmp(imageFile);
    if (null == bmp) {
      return null;
    }

    return shrinkBitmap(bmp, desWidth);
  }

  public static Bitmap shrinkBitmap(Bitmap bitmap, int desWidth) {
    return shrinkBitmap(bitmap, desWidth, true);
  }

  /**
   * Scales proportionally so the width becomes desWidth, for example 1000x600 to desWidth 250
   * gives factor 0.25 and a 250x150 result. A desWidth of 0, such as the width of a view not yet
   * laid out, or a bitmap already narrower than desWidth, returns the input unchanged. With
   * recycle true, the source is recycled once a distinct copy has been made, so callers must stop
   * using it.
   */
  public static Bitmap shrinkBitmap(Bitmap bitmap, int desWidth, boolean recycle) {
    Bitmap thumb = bitmap;
    do {
      if (0 == desWidth) {
        break;
      }
      if (null == bitmap) {
        thumb = null;
        break;
      }

      int width = bitmap.getWidth();
      int height = bitmap.getHeight();

      if (width < desWidth) {
        break;
      }

      if (null != bitmap) {
        float factor = (float) desWidth / width;
        Matrix matrix = new Matrix();
        matrix.postScale(factor, factor);
        thumb = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        BaseLog.LOGI("ShrinkBitmap : " + getBitmapSize(bitmap) + "--->" + getBitmapSize(thumb));
        if (recycle && thumb != bitmap && !bitmap.isRecycled()) {
          bitmap.recycle();
        }
      }
    } while (false);

    return thumb;
  }

  public static Bitmap toGrayBmp(Bitmap bmpOriginal) {
    int height = bmpOriginal.getHeight();
    int width = bmpOriginal.getWidth();

    // RGB_565 has no alpha channel, so transparent areas of the source do not stay transparent in
    // the result.
    Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
    if (null == bmpGrayscale) {
      return null;
    }

    Canvas c = new Canvas(bmpGrayscale);
    Paint paint = new Paint();
    ColorMatrix cm = new ColorMatrix();
    // Saturation 0 makes the colour filter map each pixel to its luminance, which greys the image
    // as it is drawn onto the new bitmap.
    cm.setSaturation(0);
    ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
    paint.setColorFilter(f);

    c.drawBitmap(bmpOriginal, 0, 0, paint);
    return bmpGrayscale;
  }

  /**
   * 获取网图，这里的网图一定要放在AutoRecycleImageView里面。
   *
   * @param url : 网址
   * @param dir : 下载下来的文件目录
   * @return : 位图
   */
  public static Bitmap getURLImage(String url, String dir) {
    Bitmap bmp = null;
    if (!Utils.emptyString(dir) && !Utils.emptyString(url)) {
      // The cache file name is the hex MD5 of the URL, so the same URL always resolves to the same
      // file in dir.
      String filePath = dir + File.separator + Utils.md5(url);
      if (isImage(filePath)) {
        bmp = getFileBmp(filePath);
      } else {
        // The flag defaults to true, so on a 2G network nothing is downloaded unless the config
        // turns the flag off, and the method returns null.
        if (Config.get().getBool(Config.KeyType.doNotLoadImageWhen2G, true)
            && HttpUtils.getNetworkType() == HttpUtils.NetworkType._2G) {
          BaseLog.LOGD("Do not load image when 2G");
        } else {
          BaseLog.LOGD("Load image");
          // The download runs asynchronously, so this call still returns null; the image can only
          // be returned by a later call, after the file exists.
          DownloadInfo di = new DownloadInfo();
          di.filePath = filePath;
          di.type = DownloadInfo.DownType.FILE;
          di.url = url;
          BaseApp.sInst.doDownload(di);
        }
      }
    }

    return bmp;
  }

  /**
   * 在ImageView中设置网图，这里的网图一定要放在AutoRecycleImageView里面。
   *
   * @param url : 网址
   * @param iv : ImageView
   * @return : 位图
   */
  public static Bitmap setURLImageView(String url, ImageView iv) {
    return setURLImageView(url, FileUtils.getPicDir(), iv, true, true);
  }

  public static Bitmap setURLImageView(String url, ImageView iv, boolean autoRecycle) {
    return setURLImageView(url, FileUtils.getPicDir(), iv, autoRecycle, true);
  }

  public static Bitmap setURLImageView(String url, String path, ImageView iv, boolean autoRecycle) {
    return setURLImageView(url, path, iv, autoRecycle, true);
  }

  /**
   * Returns null and leaves the view untouched when the image is not cached yet. With
   * dynamicAdjust, the bitmap is shrunk to the view's current width, which recycles the full-size
   * decode if a smaller copy is made.
   */
  public static Bitmap setURLImageView(
      String url, String path, ImageView iv, boolean autoRecycle, boolean dynamicAdjust) {
    Bitmap bmp = getURLImage(url, path);
    if (null != bmp) {
      if (dynamicAdjust) {
        int viewWidth = iv.getWidth();
        bmp = ImageUtils.shrinkBitmap(bmp, viewWidth);
      }
      // Only an AutoRecycleImageView gets the extra true argument; any other ImageView is set the
      // plain way even when autoRecycle is requested.
      if (autoRecycle && iv instanceof AutoRecycleImageView) {
        ((AutoRecycleImageView) iv).setImageBitmap(bmp, true);
      } else {
        iv.setImageBitmap(bmp);
      }
    }

    return bmp;
  }

  /**
   * Reads only the header (inJustDecodeBounds), so no pixels are allocated. After a failed decode
   * the dimensions stay at their defaults.
   */
  public static Pair<Integer, Integer> getImageWH(String imageFile) {
    BitmapFactory.Options option = new BitmapFactory.Options();
    option.outHeight = 0;
    option.inSampleSize = 1;
    option.inPurgeable = sPurgeable;
    option.inInputShareable = sPurgeable;
    int trycnt = 4;
    option.inJustDecodeBounds = true;
    do {
      try {
        BitmapFactory.decodeFile(imageFile, option);
        break;
      } catch (OutOfMemoryError e) {
        if (1 == trycnt) {
          Utils.toast(R.string.low_mem);
        }
      }
      // On OutOfMemoryError the sample size grows by 3 per try (1, 4, 7, 10), unlike the step of 1
      // used in isImage.
      option.inSampleSize += 3;
    } while (--trycnt > 0);

    return new Pair<Integer, Integer>(option.outWidth, option.outHeight);
  }

  /**
   * Returns true only when a bounds-only decode reports positive width and height, so a missing
   * file or an undecodable one gives false.
   */
  public static boolean isImage(String imageFile) {
    boolean ret = false;
    BitmapFactory.Options option = new BitmapFactory.Options();
    option.outHeight = 0;
    option.inSampleSize = 1;
    option.inPurgeable = sPurgeable;
    option.inInputShareable = sPurgeable;
    int trycnt = 4;
    option.inJustDecodeBounds = true;
    do {
      try {
        BitmapFactory.decodeFile(imageFile, option);
        break;
      } catch (OutOfMemoryError e) {
        if (1 == trycnt) {
          Utils.toast(R.string.low_mem);
        }
      }
      ++option.inSampleSize;
    } while (--trycnt > 0);

    // trycnt reaches 0 only when all four tries threw OutOfMemoryError, and that case counts as
    // not an image.
    if (0 != trycnt && option.outWidth > 0 && option.outHeight > 0) {
      ret = true;
    }

    return ret;
  }

  /**
   * Returns null when isImage fails. Otherwise each OutOfMemoryError raises the sample size by one
   * (1 to 4); a sample size of 2 halves each dimension, so a 2000x1000 file decodes to 1000x500.
   */
  public static Bitmap getFileBmp(String imageFile) {
    Bitmap bmp = null;
    if (isImage(imageFile)) {
      BitmapFactory.Options option = new BitmapFactory.Options();
      option.inSampleSize = 1;

      option.inPurgeable = sPurgeable;
      option.inInputShareable = sPurgeable;
      int trycnt = 4;
      do {
        try {
          bmp = BitmapFactory.decodeFile(imageFile, option);
          if (bmp != null) {
            return bmp;
          }
        } catch (OutOfMemoryError e) {
          if (1 == trycnt) {
            Utils.toast(R.string.low_mem);
          }
        }
        ++option.inSampleSize;
      } while (--trycnt > 0);
    }
    return bmp;
  }

  /**
   * Same retry scheme as getFileBmp, but decodes an app drawable through BaseApp's resources with
   * purgeable and input-shareable set.
   */
  public static Bitmap getResourceBmp(int drawableid) {
    BitmapFactory.Options option = new BitmapFactory.Options();
    option.inSampleSize = 1;
    option.inPurgeable = true;
    option.inInputShareable = true;
    Bitmap bmp = null;
    int trycnt = 4;
    do {
      try {
        bmp =
            BitmapFactory.decodeResource(BaseApp.sInst.getResources(), drawableid, option);
        if (bmp != null) {
          return bmp;
        }
      } catch (OutOfMemoryError e) {
        if (1 == trycnt) {
          Utils.toast(R.string.low_mem);
        }
      }
      ++option.inSampleSize;
    } while (--trycnt > 0);

    return bmp;
  }

  /**
   * Replaces any existing file at fileName and writes the bitmap as PNG, which is lossless, so the
   * quality value 100 has no effect. The stream is closed even if compression throws, and I/O
   * errors reach the caller. Returns the file's absolute path.
   */
  public static String saveFile(Bitmap bm, String fileName) throws Exception {
    File myCaptureFile = new File(fileName);
    if (myCaptureFile.exists()) {
      myCaptureFile.delete();
    }
    myCaptureFile.createNewFile();
    FileOutputStream fos = new FileOutputStream(myCaptureFile);
    try {
      bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
    } finally {
      fos.close();
    }
    return myCaptureFile.getAbsolutePath();
  }

  /**
   * Reports the pixel memory of a bitmap in bytes, or 0 for null or recycled ones; shrinkBitmap
   * uses it for its log line.
   */
  public static long getBitmapSize(Bitmap bmp) {
    if (null == bmp || bmp.isRecycled()) {
      return 0;
    }
    // getByteCount exists only from HONEYCOMB_MR1; older releases compute row bytes times height,
    // which gives the same figure.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
      return bmp.getByteCount();
    }
    return bmp.getRowBytes() * bmp.getHeight();
  }
}
