/*
 * Device stand-in: an ImageReader that the camera can fill. deliver() queues a JPEG image and calls
 * the reader's listener on the main looper; acquireNextImage() hands the queued images out.
 */
package device;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(ImageReader.class)
public class ImageReaderStandIn extends ShadowImageReader {

    private static final Map<Surface, ImageReaderStandIn> READERS = new WeakHashMap<>();

    @RealObject private ImageReader reader;
    private final ArrayDeque<Image> images = new ArrayDeque<>();

    static ImageReaderStandIn forSurface(Surface surface) {
        return READERS.get(surface);
    }

    @Implementation
    @Override
    protected Surface nativeGetSurface() {
        Surface surface = super.nativeGetSurface();
        READERS.put(surface, this);
        return surface;
    }

    /**
     * No maxImages limit is kept; a real reader throws IllegalStateException once maxImages images
     * are acquired and not closed.
     */
    @Implementation
    protected Image acquireNextImage() {
        return images.poll();
    }

    int getWidth() {
        return reader.getWidth();
    }

    int getHeight() {
        return reader.getHeight();
    }

    void deliver(byte[] jpeg) {
        images.add(new JpegImage(reader.getWidth(), reader.getHeight(), ByteBuffer.wrap(jpeg)));
        ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(reader, "mListener");
        if (listener != null) {
            // The listener always runs on the main looper, ignoring the handler it was set with,
            // which a real reader posts to.
            new Handler(Looper.getMainLooper()).post(() -> listener.onImageAvailable(reader));
        }
    }

    private static class JpegImage extends Image {
        private final int width;
        private final int height;
        private final Plane plane;

        JpegImage(int width, int height, ByteBuffer buffer) {
            this.width = width;
            this.height = height;
            this.plane = new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            };
        }

        @Override
        public int getFormat() {
            // Always JPEG, whatever format the reader was created with; a real reader's images
            // have the reader's own format.
            return ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{plane};
        }

        /**
         * Does nothing; closing a real Image frees it, and any later use of it throws
         * IllegalStateException.
         */
        @Override
        public void close() {
        }
    }
}
