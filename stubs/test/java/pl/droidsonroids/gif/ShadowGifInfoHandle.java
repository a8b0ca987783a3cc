/*
 * Host stand-in for android-gif-drawable's native part (libpl_droidsonroids_gif), which cannot load on a
 * desktop JVM: a Robolectric shadow of pl.droidsonroids.gif.GifInfoHandle, registered with shadows= in
 * robolectric.properties. It skips loading the native library, reads the GIF's blocks in Java (screen size,
 * frames and their delays, loop count, comment) and answers the native calls that GifDrawable and
 * GifImageView make from that, so layouts with a GifImageView inflate and GifDrawables report their
 * frames, duration and loop. It decodes no pixels: frames are drawn blank. The texture and surface calls
 * (GifTextureView, GifTexImage2D) are not shadowed; the app uses neither.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Turns each opened GIF into an in-memory Gif record stored in a concurrent map under a fresh
 * pointer taken from a counter. Every other shadowed call looks that pointer up and falls back to
 * a shared empty record with no frames once the pointer is freed or if it was never issued. All
 * the open calls feed their bytes to one Parser pass, which counts the bytes it reads and maps
 * early end of input, a bad signature, a zero screen size, an unknown block or no image to the
 * matching GifError codes. Playback calls only move the frame, loop and completed fields over the
 * parsed delays.
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {

    /** What the native side would hold for one opened GIF, under the pointer it hands out. */
    private static final class Gif {
        int width;
        int height;
        int[] delays;
        int loopCount = 1;
        String comment;
        long sourceLength;
        boolean opaque;
        float speed = 1f;
        int frame = -1;
        int loop;
        boolean completed;
        long remainder = -1;
    }

    private static final Map<Long, Gif> GIFS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_POINTER = new AtomicLong(1);
    private static final Gif NONE = new Gif();

    static {
        NONE.delays = new int[0];
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    // ---- opening ----

    @Implementation
    protected static long openByteArray(byte[] bytes) throws GifIOException {
        return open(new ByteArrayInputStream(bytes));
    }

    @Implementation
    protected static long openDirectByteBuffer(ByteBuffer buffer) throws GifIOException {
        ByteBuffer copy = buffer.duplicate();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        return open(new ByteArrayInputStream(bytes));
    }

    @Implementation
    protected static long openStream(InputStream stream) throws GifIOException {
        return open(stream);
    }

    @Implementation
    protected static long openFile(String path) throws GifIOException {
        try (InputStream in = new FileInputStream(path)) {
            return open(in);
        } catch (IOException e) {
            throw new GifIOException(GifError.OPEN_FAILED.getErrorCode(), e.getMessage());
        }
    }

    /** Resources and assets arrive as a descriptor and an offset; the descriptor stays its owner's to close. */
    @Implementation
    protected static long openFd(FileDescriptor fd, long offset) throws GifIOException {
        try {
            FileInputStream in = new FileInputStream(fd);
            in.getChannel().position(offset);
            return open(in);
        } catch (IOException e) {
            throw new GifIOException(GifError.OPEN_FAILED.getErrorCode(), e.getMessage());
        }
    }

    private static long open(InputStream source) throws GifIOException {
        Gif gif;
        try {
            gif = new Parser(new BufferedInputStream(source)).parse();
        } catch (EOFException e) {
            throw new GifIOException(GifError.EOF_TOO_SOON.getErrorCode(), null);
        } catch (GifIOException e) {
            throw e;
        } catch (IOException e) {
            throw new GifIOException(GifError.READ_FAILED.getErrorCode(), e.getMessage());
        }
        long pointer = NEXT_POINTER.getAndIncrement();
        GIFS.put(pointer, gif);
        return pointer;
    }

    /** Reads a GIF's blocks up to its trailer, counting the bytes. */
    private static final class Parser {
        private final InputStream in;
        private long count;

        Parser(InputStream in) {
            this.in = in;
        }

        Gif parse() throws IOException {
            Gif gif = new Gif();
            String signature = new String(bytes(6), "US-ASCII");
            if (!signature.equals("GIF87a") && !signature.equals("GIF89a")) {
                throw new GifIOException(GifError.NOT_GIF_FILE.getErrorCode(), null);
            }
            gif.width = readShort();
            gif.height = readShort();
            int packed = read();
            bytes(2); // background colour index, pixel aspect ratio
            if (gif.width == 0 || gif.height == 0) {
                throw new GifIOException(GifError.INVALID_SCR_DIMS.getErrorCode(), null);
            }
            skipColorTable(packed);
            List<Integer> delays = new ArrayList<>();
            int pendingDelay = 0;
            for (int block = read(); block != 0x3B; block = read()) {
                if (block == 0x21) {
                    int label = read();
                    byte[] data = subBlocks();
                    if (label == 0xF9 && data.length >= 3) {
                        pendingDelay = ((data[1] & 0xFF) | (data[2] & 0xFF) << 8) * 10;
                    } else if (label == 0xFF && data.length >= 14
                            && new String(data, 0, 11, "US-ASCII").equals("NETSCAPE2.0") && data[11] == 1) {
                        gif.loopCount = (data[12] & 0xFF) | (data[13] & 0xFF) << 8;
                    } else if (label == 0xFE) {
                        gif.comment = new String(data, "US-ASCII");
                    }
                } else if (block == 0x2C) {
                    byte[] descriptor = bytes(9);
                    skipColorTable(descriptor[8] & 0xFF);
                    read(); // LZW minimum code size
                    subBlocks();
                    // A delay under 20 ms is shown for 100 ms, as browsers do.
                    delays.add(pendingDelay < 20 ? 100 : pendingDelay);
                    pendingDelay = 0;
                } else {
                    throw new GifIOException(GifError.WRONG_RECORD.getErrorCode(), null);
                }
            }
            if (delays.isEmpty()) {
                throw new GifIOException(GifError.NO_FRAMES.getErrorCode(), null);
            }
            gif.delays = new int[delays.size()];
            for (int i = 0; i < gif.delays.length; i++) {
                gif.delays[i] = delays.get(i);
            }
            gif.sourceLength = count;
            return gif;
        }

        private int read() throws IOException {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            count++;
            return b;
        }

        private int readShort() throws IOException {
            return read() | read() << 8;
        }

        private byte[] bytes(int length) throws IOException {
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                bytes[i] = (byte) read();
            }
            return bytes;
        }

        /** Skips the colour table that a packed field with its top bit set announces. */
        private void skipColorTable(int packed) throws IOException {
            if ((packed & 0x80) != 0) {
                bytes(3 << ((packed & 7) + 1));
            }
        }

        private byte[] subBlocks() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int size = read(); size > 0; size = read()) {
                out.write(bytes(size));
            }
            return out.toByteArray();
        }
    }

    private static Gif gif(long pointer) {
        Gif gif = GIFS.get(pointer);
        return gif == null ? NONE : gif;
    }

    // ---- playing ----

    /** Moves to the next frame and returns how long it stays, or -1 when there is nothing more to show. */
    @Implementation
    protected static long renderFrame(long pointer, Bitmap frameBuffer) {
        Gif gif = gif(pointer);
        if (gif.completed || gif.delays.length == 0) {
            return -1;
        }
        int next = gif.frame + 1;
        if (next == gif.delays.length) {
            gif.loop++;
            if (gif.loopCount != 0 && gif.loop >= gif.loopCount) {
                gif.completed = true;
                return -1;
            }
            next = 0;
        }
        gif.frame = next;
        if (gif.delays.length == 1) {
            return -1;
        }
        return (long) (gif.delays[next] / gif.speed);
    }

    @Implementation
    protected static void free(long pointer) {
        GIFS.remove(pointer);
    }

    @Implementation
    protected static boolean reset(long pointer) {
        Gif gif = gif(pointer);
        gif.frame = -1;
        gif.loop = 0;
        gif.completed = false;
        return true;
    }

    @Implementation
    protected static void setSpeedFactor(long pointer, float factor) {
        gif(pointer).speed = factor;
    }

    @Implementation
    protected static String getComment(long pointer) {
        return gif(pointer).comment;
    }

    @Implementation
    protected static int getLoopCount(long pointer) {
        return gif(pointer).loopCount;
    }

    @Implementation
    protected static void setLoopCount(long pointer, char loopCount) {
        gif(pointer).loopCount = loopCount;
    }

    @Implementation
    protected static long getSourceLength(long pointer) {
        return gif(pointer).sourceLength;
    }

    @Implementation
    protected static int getDuration(long pointer) {
        int duration = 0;
        for (int delay : gif(pointer).delays) {
            duration += delay;
        }
        return duration;
    }

    @Implementation
    protected static int getCurrentPosition(long pointer) {
        Gif gif = gif(pointer);
        int position = 0;
        for (int i = 0; i < gif.frame; i++) {
            position += gif.delays[i];
        }
        return position;
    }

    @Implementation
    protected static void seekToTime(long pointer, int position, Bitmap buffer) {
        Gif gif = gif(pointer);
        int frame = 0;
        for (int elapsed = 0; frame < gif.delays.length - 1 && elapsed + gif.delays[frame] <= position; frame++) {
            elapsed += gif.delays[frame];
        }
        gif.frame = frame;
    }

    @Implementation
    protected static void seekToFrame(long pointer, int frameIndex, Bitmap buffer) {
        gif(pointer).frame = frameIndex;
    }

    @Implementation
    protected static void saveRemainder(long pointer) {
        Gif gif = gif(pointer);
        gif.remainder = gif.frame >= 0 && !gif.completed ? gif.delays[gif.frame] : -1;
    }

    @Implementation
    protected static long restoreRemainder(long pointer) {
        Gif gif = gif(pointer);
        long remainder = gif.remainder;
        gif.remainder = -1;
        return remainder;
    }

    @Implementation
    protected static long getAllocationByteCount(long pointer) {
        Gif gif = gif(pointer);
        return (long) gif.width * gif.height;
    }

    /**
     * Fixed at 0 in this shadow, unlike the native library, which reports the bytes its parsed
     * metadata takes.
     */
    @Implementation
    protected static long getMetadataByteCount(long pointer) {
        return 0;
    }

    /**
     * Always reports no error in this shadow, whereas the native library returns the error last
     * recorded for that handle.
     */
    @Implementation
    protected static int getNativeErrorCode(long pointer) {
        return GifError.NO_ERROR.getErrorCode();
    }

    @Implementation
    protected static int getCurrentFrameIndex(long pointer) {
        return Math.max(0, gif(pointer).frame);
    }

    @Implementation
    protected static int getCurrentLoop(long pointer) {
        return gif(pointer).loop;
    }

    @Implementation
    protected static boolean isAnimationCompleted(long pointer) {
        return gif(pointer).completed;
    }

    @Implementation
    protected static long[] getSavedState(long pointer) {
        Gif gif = gif(pointer);
        return new long[]{gif.frame, gif.loop, gif.completed ? 1 : 0};
    }

    @Implementation
    protected static int restoreSavedState(long pointer, long[] state, Bitmap buffer) {
        Gif gif = gif(pointer);
        if (state == null || state.length < 3 || state[0] >= gif.delays.length) {
            return -1;
        }
        gif.frame = (int) state[0];
        gif.loop = (int) state[1];
        gif.completed = state[2] != 0;
        return gif.frame < 0 || gif.completed ? -1 : gif.delays[gif.frame];
    }

    @Implementation
    protected static int getFrameDuration(long pointer, int index) {
        return gif(pointer).delays[index];
    }

    @Implementation
    protected static void setOptions(long pointer, char sampleSize, boolean isOpaque) {
        Gif gif = gif(pointer);
        if (sampleSize > 1) {
            gif.width = Math.max(1, gif.width / sampleSize);
            gif.height = Math.max(1, gif.height / sampleSize);
        }
        gif.opaque = isOpaque;
    }

    @Implementation
    protected static int getWidth(long pointer) {
        return gif(pointer).width;
    }

    @Implementation
    protected static int getHeight(long pointer) {
        return gif(pointer).height;
    }

    @Implementation
    protected static int getNumberOfFrames(long pointer) {
        return gif(pointer).delays.length;
    }

    @Implementation
    protected static boolean isOpaque(long pointer) {
        return gif(pointer).opaque;
    }
}
