package glide.context;

import com.bumptech.glide.TransitionOptions;

/**
 * Declares nothing of its own. It fixes TransitionOptions' first type parameter to this class.
 */
public final class GlideRequestBuilder<TranscodeType>
        extends TransitionOptions<GlideRequestBuilder<TranscodeType>, TranscodeType> {}
