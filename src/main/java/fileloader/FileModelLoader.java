/*
 * Glide decoder that accepts every File and returns that same File wrapped in a SimpleResource, so
 * the requested width, height and options never change the result.
 */
package fileloader;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.File;

import resource.SimpleResource;

public class FileModelLoader implements ResourceDecoder<File, File> {

   @Override
   public Resource<File> decode(File source, int width, int height, Options options) {
      return new SimpleResource<>(source);
   }

   @Override
   public boolean handles(File source, Options options) {
      return true;
   }
}
