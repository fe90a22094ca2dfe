/*
 * Decoder contract: handles reports whether a source can be decoded with the given options, and
 * decode turns it into a sized resource or null.
 */
package com.bumptech.glide.load;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;

import app.options.Options;

public interface ResourceDecoder<T, Z> {
   boolean handles(T source, Options options) throws IOException;

   @Nullable
   Resource<Z> decode(T source, int width, int height, Options options) throws IOException;
}
