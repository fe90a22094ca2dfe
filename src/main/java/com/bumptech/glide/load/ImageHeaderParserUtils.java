/*
 * Asks each image header parser, in list order, for an orientation or image type and returns the
 * first answer that is not the unknown value. The stream methods mark the stream once and reset it
 * after every parser, so each parser starts reading at the same position and the marked stream is
 * left there when the method returns. Streams without mark support are first wrapped in a buffered
 * stream backed by the array pool. The buffer method passes the same buffer to each parser with no
 * rewinding between calls.
 */
package com.bumptech.glide.load;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

import w3.ArrayPool;

public final class ImageHeaderParserUtils {
   public static int getOrientation(List<ImageHeaderParser> parsers, @Nullable InputStream stream, ArrayPool arrayPool) throws IOException {
      if(stream == null) {
         return -1;
      } else {
         InputStream markedStream = stream;
         if(!stream.markSupported()) {
            // Without mark support the reset after each parser would fail, so the stream is
            // wrapped in a buffered stream whose buffers come from the array pool.
            markedStream = new RecyclableBufferedInputStream(stream, arrayPool);
         }

         // Each parser may read up to 5 MB before the stream is reset for the next one.
         markedStream.mark(5242880);
         Iterator iterator = parsers.iterator();

         while(iterator.hasNext()) {
            ImageHeaderParser parser = (ImageHeaderParser)iterator.next();

            int orientation;
            try {
               orientation = parser.getOrientation(markedStream, arrayPool);
            } catch(Throwable e) {
               // Reset before rethrowing so the stream is back at the marked position even when a
               // parser fails.
               markedStream.reset();
               throw e;
            }

            // -1 means this parser found no orientation, and any other value ends the search: if
            // the first parser answers -1 and the second answers 6, the method returns 6 and a
            // third parser is never asked.
            if(orientation != -1) {
               markedStream.reset();
               return orientation;
            }

            markedStream.reset();
         }

         // A null stream, an empty parser list and no parser knowing the orientation all give -1.
         return -1;
      }
   }

   public static ImageHeaderParser.ImageType getImageType(List<ImageHeaderParser> parsers, @Nullable InputStream stream, ArrayPool arrayPool) throws IOException {
      if(stream == null) {
         return ImageHeaderParser.ImageType.UNKNOWN;
      } else {
         InputStream markedStream = stream;
         if(!stream.markSupported()) {
            markedStream = new RecyclableBufferedInputStream(stream, arrayPool);
         }

         // Each parser may read up to 5 MB before the stream is reset for the next one.
         markedStream.mark(5242880);
         Iterator iterator = parsers.iterator();

         while(iterator.hasNext()) {
            ImageHeaderParser parser = (ImageHeaderParser)iterator.next();

            ImageHeaderParser.ImageType type;
            try {
               // Same sequence as getOrientation, except that a parser signals no answer with
               // UNKNOWN.
               type = parser.getType(markedStream);
            } catch(Throwable e) {
               markedStream.reset();
               throw e;
            }

            if(type != ImageHeaderParser.ImageType.UNKNOWN) {
               markedStream.reset();
               return type;
            }

            markedStream.reset();
         }

         return ImageHeaderParser.ImageType.UNKNOWN;
      }
   }

   public static ImageHeaderParser.ImageType getImageTypeFromBuffer(List<ImageHeaderParser> parsers, @Nullable ByteBuffer buffer) throws IOException {
      if(buffer == null) {
         return ImageHeaderParser.ImageType.UNKNOWN;
      } else {
         Iterator iterator = parsers.iterator();

         ImageHeaderParser.ImageType type;
         // The same buffer object goes to every parser with no rewind between calls, so any
         // position change one parser leaves behind is seen by the next.
         do {
            if(!iterator.hasNext()) {
               return ImageHeaderParser.ImageType.UNKNOWN;
            }

            type = ((ImageHeaderParser)iterator.next()).getType(buffer);
         } while(type == ImageHeaderParser.ImageType.UNKNOWN);

         return type;
      }
   }
}
