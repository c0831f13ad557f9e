package milo.android.app.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import milo.android.app.base.BaseLog;

/**
 * 
 * <p>
 * <strong>ImageCache</strong> 用于移动端的图片缓存.<br/>
 * 图像缓存。
 * </p>
 * 
 *
 */
public class ImageCache {
	/** The Constant TAG. */
	private final String TAG = "ImageCache";
	
	/** The map. */
	private HashMap<String,SoftReference<Bitmap>> map;
	
	/**
	 * The Constructor.
	 */
	public ImageCache(){
		// Values are soft references, so the runtime may drop bitmaps under memory pressure and
		// callers must handle a cache miss.
		map = new HashMap<String, SoftReference<Bitmap>>();
	}
	
	/**
	 * Gets the map.
	 *
	 * @return the map
	 */
	public HashMap<String, SoftReference<Bitmap>> getMap() {
		return map;
	}
	
	/**
	 * Gets the bitmap.
	 *
	 * @param imageUrl the image url
	 * @return the bitmap
	 */
	public synchronized Bitmap getBitmap(String imageUrl){
		if(TextUtils.isEmpty(imageUrl))
			return null;
		
		// Keys are MD5 hashes of the URL, so the same URL always maps to the same entry.
		String key = Utils.md5(imageUrl);
		Bitmap bmp = null;
		if(map.containsKey(key)){
			bmp = map.get(key).get();	
			// A cleared or recycled entry is reported as a miss but stays in the map until
			// replaced or removed.
			if(bmp == null || bmp.isRecycled()){
				return null;
			}else{
				return bmp;
			}
		}else{
			return null;
		}
	}
	
	/**
	 * Adds the2 map.
	 *
	 * @param imageUrl the image url
	 * @param bmp the bmp
	 */
	public synchronized void add2Map(String imageUrl,Bitmap bmp){
		if(imageUrl == null || bmp == null)
			return;
		String key = Utils.md5(imageUrl);
		// An existing live bitmap is kept; the new one is stored only when the old one is gone or
		// recycled.
		if(map.containsKey(key)){
			//判断软引用的对象是否已经被回收了
			Bitmap bh = map.get(key).get();
			if(bh == null || bh.isRecycled())
				map.put(key, new SoftReference<Bitmap>(bmp));
		}else{
			//没有被缓存
			map.put(key, new SoftReference<Bitmap>(bmp));
		}
		
		BaseLog.LOGI(TAG + ":Add image to cache. Url = " + imageUrl);
	}
	
	/**
	 * Release bmp.
	 *
	 * @param imageUrl the image url
	 */
	public synchronized void releaseBmp(String imageUrl){
		if(imageUrl != null){
			try {
				String key = Utils.md5(imageUrl);
				if(map.containsKey(key) && map.get(key) != null){
					// The entry is removed before recycling, so later lookups miss instead of
					// returning a recycled bitmap.
					Bitmap bmp = map.remove(key).get();
					if(bmp != null && ! bmp.isRecycled()){
						bmp.recycle();
						BaseLog.LOGI(TAG + ":Recycle Bitmap " + imageUrl);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Clear.
	 */
	public synchronized void clear(){
		//使用子线程回收Bitmap
		new Thread(new Runnable() {
			// The loop runs on a new thread that takes this object's lock; it recycles every live
			// bitmap and then empties the map.
			@Override
			public void run() {
				synchronized (ImageCache.this) {
					try {
						BaseLog.LOGI(TAG + ":Clear Bitmap");
						Set<String> keys = map.keySet();
						for(Iterator<String> it = keys.iterator(); it.hasNext();){
							String s = it.next();
							Bitmap bmp = map.get(s).get();
							if(bmp == null)
								continue;
							if(! bmp.isRecycled()){
								bmp.recycle();
								BaseLog.LOGI(TAG + ":Recycle Bitmap " + s);
							}//end if
						}//end for
						map.clear();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
}
