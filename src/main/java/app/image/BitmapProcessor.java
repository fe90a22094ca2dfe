package app.image;

import android.graphics.Bitmap;

/**
 * 下载完图片后，有时候需要对图片加工一下，这时创建一个加工程序来处理就很方便
 *
 */
public interface BitmapProcessor {
    /**
     * 对传进来的<code>originBitmap</code>图片进行处理，可以是圆角、裁剪、灰度化等
     *
     * @param originBitmap 需要处理的原图
     * @return 处理后的图
     */
    Bitmap process(Bitmap originBitmap);
}
