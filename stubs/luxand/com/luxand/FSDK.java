/*
 * Stand-in for the Luxand face SDK (com.luxand.FSDK), which cannot be had here. It exists only so
 * the project's code builds and runs. It is NOT a face detector: FeedFrame always reports zero
 * faces. It holds only the members the app calls, with signatures taken from the call sites.
 *
 * - ActivateLibrary always refuses (FSDKE_NOT_ACTIVATED), whatever the key: the SDK's licence
 *   check stays in force. Initialize succeeds.
 * - Images: real pixel buffers (24-bit RGB), copied, mirrored, rotated and saved to a real
 *   JPEG/PNG file through android.graphics.Bitmap.
 * - Trackers keep real state: parameters, a name per ID, locked IDs, and a memory buffer that
 *   serialises the names per ID.
 *
 * Every method is synchronized on the class, so calls are serialised.
 */
package com.luxand;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class FSDK {
    // Error codes (values chosen for this stand-in; -3 is distinct from FaceSdkRuntime's own -1/-2).
    public static final int FSDKE_OK = 0;
    public static final int FSDKE_FAILED = -1;
    public static final int FSDKE_NOT_ACTIVATED = -3;
    public static final int FSDKE_INVALID_ARGUMENT = -4;
    public static final int FSDKE_IO_ERROR = -5;
    public static final int FSDKE_INSUFFICIENT_BUFFER_SIZE = -6;
    public static final int FSDKE_ID_NOT_FOUND = -7;

    private static final int MEMORY_MAGIC = 0x46534E31; // "FSN1": names-per-ID memory format

    private FSDK() {
    }

    public static final class FSDK_IMAGEMODE {
        public static final int FSDK_IMAGE_COLOR_24BIT = 1; // 3 bytes per pixel: R, G, B
        public int mode;
    }

    public static final class HImage {
        private boolean created;
        private byte[] pixels;   // null for an empty image
        private int width, height, scanLine, mode;
    }

    public static final class HTracker {
        private boolean created;
        private final Map<String, String> parameters = new LinkedHashMap<>();
        private final TreeMap<Long, String> names = new TreeMap<>();
        private final Set<Long> locked = new HashSet<>();
    }

    public static final class TPoint {
        public int x, y;
    }

    /** Facial feature points; callers read features[0] and features[1] as the eye centres. */
    public static final class FSDK_Features {
        public TPoint[] features = {new TPoint(), new TPoint()};
    }

    // ---- library ----

    /** The licence check: always refused, for any key. */
    public static synchronized int ActivateLibrary(String licenseKey) {
        return FSDKE_NOT_ACTIVATED;
    }

    public static synchronized int Initialize() {
        return FSDKE_OK;
    }

    // ---- images ----

    public static synchronized int LoadImageFromBuffer(HImage image, byte[] buffer, int width, int height,
                                                       int scanLine, FSDK_IMAGEMODE imageMode) {
        if (image == null || buffer == null || imageMode == null || width <= 0 || height <= 0
                || imageMode.mode != FSDK_IMAGEMODE.FSDK_IMAGE_COLOR_24BIT
                || scanLine < width * 3L) {
            return FSDKE_INVALID_ARGUMENT;
        }
        long size = (long) scanLine * height;
        if (size > Integer.MAX_VALUE || (long) scanLine * (height - 1) + width * 3L > buffer.length) {
            return FSDKE_INVALID_ARGUMENT;
        }
        set(image, Arrays.copyOf(buffer, (int) size), width, height, scanLine);
        return FSDKE_OK;
    }

    public static synchronized int CreateEmptyImage(HImage image) {
        if (image == null) return FSDKE_INVALID_ARGUMENT;
        set(image, null, 0, 0, 0);
        return FSDKE_OK;
    }

    public static synchronized int FreeImage(HImage image) {
        if (image == null || !image.created) return FSDKE_INVALID_ARGUMENT;
        image.created = false;
        image.pixels = null;
        image.width = image.height = image.scanLine = 0;
        return FSDKE_OK;
    }

    /** dst must have been created (e.g. by CreateEmptyImage); it receives a tight copy. */
    public static synchronized int CopyImage(HImage src, HImage dst) {
        if (!hasPixels(src) || dst == null || !dst.created) return FSDKE_INVALID_ARGUMENT;
        return transform(src, dst, 0, false);
    }

    /** Mirrors in place: left-right when vertical is false, top-bottom when true. */
    public static synchronized int MirrorImage(HImage image, boolean vertical) {
        if (!hasPixels(image)) return FSDKE_INVALID_ARGUMENT;
        int w = image.width, h = image.height, s = image.scanLine;
        byte[] p = image.pixels;
        byte[] out = new byte[w * h * 3];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = vertical ? x : w - 1 - x;
                int sy = vertical ? h - 1 - y : y;
                System.arraycopy(p, sy * s + sx * 3, out, (y * w + x) * 3, 3);
            }
        }
        set(image, out, w, h, w * 3);
        return FSDKE_OK;
    }

    /** Rotates by multiplier quarter turns clockwise (-1 = 90 degrees counter-clockwise) into dst. */
    public static synchronized int RotateImage90(HImage src, int multiplier, HImage dst) {
        if (!hasPixels(src) || dst == null || !dst.created) return FSDKE_INVALID_ARGUMENT;
        return transform(src, dst, ((multiplier % 4) + 4) % 4, true);
    }

    /** Encodes the pixels as PNG when the name ends in .png, JPEG otherwise. */
    public static synchronized int SaveImageToFile(HImage image, String fileName) {
        if (!hasPixels(image) || fileName == null || fileName.isEmpty()) return FSDKE_INVALID_ARGUMENT;
        int w = image.width, h = image.height, s = image.scanLine;
        byte[] p = image.pixels;
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int o = y * s + x * 3;
                argb[y * w + x] = 0xFF000000 | (p[o] & 0xFF) << 16 | (p[o + 1] & 0xFF) << 8 | (p[o + 2] & 0xFF);
            }
        }
        boolean png = fileName.toLowerCase().endsWith(".png");
        Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(fileName)) {
            boolean ok = bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            return ok ? FSDKE_OK : FSDKE_IO_ERROR;
        } catch (IOException e) {
            return FSDKE_IO_ERROR;
        } finally {
            bitmap.recycle();
        }
    }

    private static void set(HImage image, byte[] pixels, int w, int h, int scanLine) {
        image.created = true;
        image.pixels = pixels;
        image.width = w;
        image.height = h;
        image.scanLine = scanLine;
        image.mode = FSDK_IMAGEMODE.FSDK_IMAGE_COLOR_24BIT;
    }

    private static boolean hasPixels(HImage image) {
        return image != null && image.created && image.pixels != null;
    }

    /** Writes src, turned by quarterTurns clockwise, into dst as a tight buffer. */
    private static int transform(HImage src, HImage dst, int quarterTurns, boolean rotate) {
        int w = src.width, h = src.height, s = src.scanLine;
        boolean swap = rotate && (quarterTurns & 1) == 1;
        int ow = swap ? h : w, oh = swap ? w : h;
        byte[] out = new byte[ow * oh * 3];
        for (int y = 0; y < oh; y++) {
            for (int x = 0; x < ow; x++) {
                int sx, sy;
                switch (quarterTurns) {
                    case 1: sx = y; sy = h - 1 - x; break;          // clockwise
                    case 2: sx = w - 1 - x; sy = h - 1 - y; break;
                    case 3: sx = w - 1 - y; sy = x; break;          // counter-clockwise
                    default: sx = x; sy = y;
                }
                System.arraycopy(src.pixels, sy * s + sx * 3, out, (y * ow + x) * 3, 3);
            }
        }
        set(dst, out, ow, oh, ow * 3);
        return FSDKE_OK;
    }

    // ---- tracker ----

    public static synchronized int CreateTracker(HTracker tracker) {
        if (tracker == null) return FSDKE_INVALID_ARGUMENT;
        tracker.parameters.clear();
        tracker.names.clear();
        tracker.locked.clear();
        tracker.created = true;
        return FSDKE_OK;
    }

    public static synchronized int FreeTracker(HTracker tracker) {
        if (!valid(tracker)) return FSDKE_INVALID_ARGUMENT;
        tracker.created = false;
        tracker.parameters.clear();
        tracker.names.clear();
        tracker.locked.clear();
        return FSDKE_OK;
    }

    /**
     * Parses "Name=value;Name=value;...". errorPosition[0] is 0 on success, otherwise the 1-based
     * character position where the bad pair starts; nothing is applied then.
     */
    public static synchronized int SetTrackerMultipleParameters(HTracker tracker, String parameters,
                                                                int[] errorPosition) {
        if (errorPosition != null && errorPosition.length > 0) errorPosition[0] = 0;
        if (!valid(tracker) || parameters == null) return FSDKE_INVALID_ARGUMENT;
        Map<String, String> parsed = new LinkedHashMap<>();
        int start = 0;
        while (start < parameters.length()) {
            int end = parameters.indexOf(';', start);
            if (end < 0) end = parameters.length();
            String pair = parameters.substring(start, end);
            if (!pair.trim().isEmpty()) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? "" : pair.substring(0, eq).trim();
                if (name.isEmpty()) {
                    if (errorPosition != null && errorPosition.length > 0) errorPosition[0] = start + 1;
                    return FSDKE_INVALID_ARGUMENT;
                }
                parsed.put(name, pair.substring(eq + 1).trim());
            }
            start = end + 1;
        }
        tracker.parameters.putAll(parsed);
        return FSDKE_OK;
    }

    /** Not a detector: always reports zero faces (faceCount[0] = 0) and leaves ids untouched. */
    public static synchronized int FeedFrame(HTracker tracker, long cameraIdx, HImage image,
                                             long[] faceCount, long[] ids) {
        if (!valid(tracker) || !hasPixels(image) || faceCount == null || faceCount.length < 1 || ids == null) {
            return FSDKE_INVALID_ARGUMENT;
        }
        faceCount[0] = 0;
        return FSDKE_OK;
    }

    /** No face is ever tracked, so there are no eyes to report; features are left unchanged. */
    public static synchronized int GetTrackerEyes(HTracker tracker, long cameraIdx, long id, FSDK_Features eyes) {
        if (!valid(tracker) || eyes == null) return FSDKE_INVALID_ARGUMENT;
        return FSDKE_ID_NOT_FOUND;
    }

    /** names[0] receives the name set for id, or "" when it has none. */
    public static synchronized int GetAllNames(HTracker tracker, long id, String[] names, long maxSizeInBytes) {
        if (!valid(tracker) || names == null || names.length < 1) return FSDKE_INVALID_ARGUMENT;
        String name = tracker.names.getOrDefault(id, "");
        if (name.getBytes(StandardCharsets.UTF_8).length + 1 > maxSizeInBytes) {
            return FSDKE_INSUFFICIENT_BUFFER_SIZE;
        }
        names[0] = name;
        return FSDKE_OK;
    }

    /** An empty name clears the ID's name. */
    public static synchronized int SetName(HTracker tracker, long id, String name) {
        if (!valid(tracker) || name == null) return FSDKE_INVALID_ARGUMENT;
        if (name.isEmpty()) tracker.names.remove(id);
        else tracker.names.put(id, name);
        return FSDKE_OK;
    }

    public static synchronized int LockID(HTracker tracker, long id) {
        if (!valid(tracker)) return FSDKE_INVALID_ARGUMENT;
        tracker.locked.add(id);
        return FSDKE_OK;
    }

    public static synchronized int UnlockID(HTracker tracker, long id) {
        if (!valid(tracker)) return FSDKE_INVALID_ARGUMENT;
        return tracker.locked.remove(id) ? FSDKE_OK : FSDKE_ID_NOT_FOUND;
    }

    /** Forgets the ID: its name (and lock) are removed. */
    public static synchronized int PurgeID(HTracker tracker, long id) {
        if (!valid(tracker)) return FSDKE_INVALID_ARGUMENT;
        boolean known = tracker.names.remove(id) != null;
        known |= tracker.locked.remove(id);
        return known ? FSDKE_OK : FSDKE_ID_NOT_FOUND;
    }

    /** bufSize[0] receives the exact byte count SaveTrackerMemoryToBuffer writes. */
    public static synchronized int GetTrackerMemoryBufferSize(HTracker tracker, long[] bufSize) {
        if (!valid(tracker) || bufSize == null || bufSize.length < 1) return FSDKE_INVALID_ARGUMENT;
        bufSize[0] = serialize(tracker).length;
        return FSDKE_OK;
    }

    /** Layout (big-endian): int magic, int count, then per ID: long id, modified-UTF-8 name. */
    public static synchronized int SaveTrackerMemoryToBuffer(HTracker tracker, byte[] buffer) {
        if (!valid(tracker) || buffer == null) return FSDKE_INVALID_ARGUMENT;
        byte[] memory = serialize(tracker);
        if (buffer.length < memory.length) return FSDKE_INSUFFICIENT_BUFFER_SIZE;
        System.arraycopy(memory, 0, buffer, 0, memory.length);
        return FSDKE_OK;
    }

    private static boolean valid(HTracker tracker) {
        return tracker != null && tracker.created;
    }

    private static byte[] serialize(HTracker tracker) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MEMORY_MAGIC);
            out.writeInt(tracker.names.size());
            for (Map.Entry<Long, String> e : tracker.names.entrySet()) {
                out.writeLong(e.getKey());
                out.writeUTF(e.getValue());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e); // not reachable with an in-memory stream
        }
        return bytes.toByteArray();
    }
}
