package glide.context;

import com.bumptech.glide.f_2;

/**
 * Declares nothing of its own. It fixes f_2's first type parameter to this class.
 */
public final class GlideRequestBuilder<TranscodeType>
        extends f_2<GlideRequestBuilder<TranscodeType>, TranscodeType> {}
