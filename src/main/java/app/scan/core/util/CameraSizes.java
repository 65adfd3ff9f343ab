/*
 * Chooses a preview size and a picture size from the camera's supported lists. The lists are first
 * copied into SizeEntry values by toSizeList, then grouped by aspect ratio with groupByRatio, and
 * the two groupings go to selectSizes. bufferSize gives the byte length of one preview frame for
 * the chosen preview size. No state is kept between calls.
 */
package app.scan.core.util;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chooses the preview and picture sizes: the largest pair that shares an aspect ratio.
 */
@SuppressWarnings("deprecation")
public class CameraSizes {

    public static class SizeEntry {
        public final int width;
        public final int height;

        public SizeEntry(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class SizeSelection {
        public final SizeEntry preview;
        public final SizeEntry picture;

        public SizeSelection(SizeEntry preview, SizeEntry picture) {
            this.preview = preview;
            this.picture = picture;
        }
    }

    /** The camera parameters, for the log. */
    public static String describe(Camera.Parameters parameters) {
        // flatten gives every parameter as one "key=value;key=value" string.
        return parameters.flatten();
    }

    public static List<SizeEntry> toSizeList(List<Camera.Size> sizes) {
        List<SizeEntry> list = new ArrayList<>();
        // A null list from the camera gives an empty list, not an error.
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                list.add(new SizeEntry(size.width, size.height));
            }
        }
        return list;
    }

    public static Map<SizeRatio, List<SizeEntry>> groupByRatio(List<SizeEntry> sizes) {
        Map<SizeRatio, List<SizeEntry>> groups = new HashMap<>();
        for (SizeEntry size : sizes) {
            // Two sizes share a group only when SizeRatio's equals and hashCode treat their ratios
            // as equal.
            SizeRatio ratio = new SizeRatio(size.width, size.height);
            List<SizeEntry> group = groups.get(ratio);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(ratio, group);
            }
            group.add(size);
        }
        return groups;
    }

    /**
     * Among the ratios both lists offer, takes the one with the largest picture, and the largest
     * preview and picture sizes of that ratio. Without a common ratio, the largest of each.
     */
    public static SizeSelection selectSizes(Map<SizeRatio, List<SizeEntry>> previewSizes,
                                            Map<SizeRatio, List<SizeEntry>> pictureSizes) {
        SizeSelection best = null;
        // Only ratios with both a preview and a picture size count; ratios that only the preview
        // list offers are never looked at.
        for (Map.Entry<SizeRatio, List<SizeEntry>> entry : pictureSizes.entrySet()) {
            List<SizeEntry> previews = previewSizes.get(entry.getKey());
            if (previews == null) {
                continue;
            }
            SizeEntry picture = largest(entry.getValue());
            // Example: a ratio group whose largest picture is 4000x3000 (12,000,000 pixels) beats
            // one whose largest is 3840x2160 (8,294,400). The strict > keeps the ratio seen first
            // on equal areas, and that depends on the HashMap's order.
            if (best == null || area(picture) > area(best.picture)) {
                best = new SizeSelection(largest(previews), picture);
            }
        }
        if (best == null) {
            // In this fallback the two sizes may differ in ratio, and an empty map makes largest
            // return null for that side.
            best = new SizeSelection(largest(all(previewSizes)), largest(all(pictureSizes)));
        }
        return best;
    }

    /** Bytes of one preview frame: w * h * bits per pixel / 8 (NV21: 12 bits). */
    public static int bufferSize(int width, int height, int format) {
        // Example: 1920x1080 in NV21 gives 1920 * 1080 * 12 / 8 = 3,110,400 bytes.
        return width * height * ImageFormat.getBitsPerPixel(format) / 8;
    }

    public static List<SizeEntry> all(Map<SizeRatio, List<SizeEntry>> groups) {
        List<SizeEntry> list = new ArrayList<>();
        for (List<SizeEntry> group : groups.values()) {
            list.addAll(group);
        }
        return list;
    }

    public static SizeEntry largest(List<SizeEntry> sizes) {
        SizeEntry best = null;
        for (SizeEntry size : sizes) {
            // On equal areas the size found first is kept.
            if (best == null || area(size) > area(best)) {
                best = size;
            }
        }
        return best;
    }

    public static long area(SizeEntry size) {
        // The long cast does the multiplication in long, so large sizes cannot overflow int.
        return (long) size.width * size.height;
    }
}
