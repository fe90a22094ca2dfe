/*
 * Process-wide, size-bounded LRU store of decoded bitmaps, reached through a lazily created
 * singleton. Lookups drop entries whose bitmap has been recycled, and writes are serialized on a
 * private lock.
 */
package app.image;

import android.graphics.Bitmap;
import android.os.Build;

import androidx.collection.LruCache;

/**
 * 对解析出来的图片做缓存
 *
 */
public class BitmapCache {

	private static BitmapCache instance;

	private LruCache<String, Bitmap> cache = null;

	private BitmapCache() {
		// 获取当前运行程序可用的内存大小(千字节KB)
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// 选取1/8的容量做集合
		cache = new LruCache<String, Bitmap>(maxSize/8) {

			@Override
			protected int sizeOf(String key, Bitmap value) {
				int size;
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
					// Dividing by 1024 keeps the entry weight in the same kilobyte unit as the
					// capacity.
					size = value.getByteCount() / 1024;
				} else {
					size = value.getHeight() * value.getRowBytes();
				}
				return size;
			}
		};
	}

	/**
	 * 获取<code>BitmapCache</code>单例对象
	 */
	public synchronized static BitmapCache getInstance() {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}

	/**
	 * 从容器中取图片，若在容器中没有找到或图片已经被回收，返回null
	 *
	 */
	public Bitmap get(String key) {

		if (key == null) return null;

		key = key.trim();
		if ("".equals(key)) return null;

		Bitmap bitmap = cache.get(key);
		// 发现该图已被系统回收，则移除其在缓存中的实例
		if (bitmap != null && bitmap.isRecycled()) {
			cache.remove(key);
			return null;
		}

		return bitmap;
	}

	/**
	 * 存入图片到容器中
	 *
	 * @param key
	 *            图片的key，一般为图片的url或描述
	 */
	public void put(String key, Bitmap bitmap) {
		// 参数检查
		if (bitmap == null) return;
		if (key == null || "".equals(key.trim())) return;

		synchronized (lock) {
			cache.put(key, bitmap);
		}
	}

	/**
	 * Field initializers run before the constructor body, so lock is ready before any put even
	 * though it is declared last.
	 */
	private Object lock = new Object();
}
