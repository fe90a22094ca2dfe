/*
 * Lets Glide fetch MediaStore video thumbnails as InputStreams. handles accepts MediaStore video
 * Uris. buildLoadData returns a ThumbFetcher only when the requested size counts as a thumbnail
 * and the TARGET_FRAME option equals DEFAULT_FRAME. Otherwise it returns null and offers no data
 * for that request.
 */
package app.loader;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoader.LoadData;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

/**
 * Loads {@link InputStream}s for the Uris that {@link MediaStoreUtil} accepts, only for the sizes
 * that {@link MediaStoreUtil} allows and when the option {@link VideoDecoder#TARGET_FRAME} is -1.
 */
public class MediaStoreImageLoader implements ModelLoader<Uri, InputStream> {
    private final Context context;

    MediaStoreImageLoader(Context context) {
        // Holding the application context instead of the given one avoids keeping an Activity
        // alive for as long as the loader lives.
        this.context = context.getApplicationContext();
    }

    private boolean isDefaultFrame(Options options) {
        Long value = options.get(VideoDecoder.TARGET_FRAME);
        // A null value yields false; checking for null first also prevents unboxing null in the
        // comparison.
        return value != null && value == VideoDecoder.DEFAULT_FRAME;
    }

    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(Uri uri, int width, int height, Options options) {
        if (MediaStoreUtil.isThumbnailSize(width, height) && isDefaultFrame(options)) {
            // The Uri itself, wrapped in ObjectKey, serves as the key of this load.
            return new LoadData<>(new ObjectKey(uri), ThumbFetcher.buildVideoFetcher(context, uri));
        } else {
            return null;
        }
    }

    @Override
    public boolean handles(Uri uri) {
        return MediaStoreUtil.isMediaStoreVideoUri(uri);
    }

    /**
     * Factory for making {@link MediaStoreImageLoader}s.
     */
    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {
        private final Context context;

        /**
         * Stores the context as given; each loader built from it switches to the application
         * context.
         */
        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new MediaStoreImageLoader(context);
        }

        @Override
        public void teardown() {
        }
    }
}
