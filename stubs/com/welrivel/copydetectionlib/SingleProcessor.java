// Stand-in for the maker's native copy-detection processor (JNI), which cannot be had here: it reports that no
// detection ran and releases nothing (see copydetection.CopyDetector).
package com.welrivel.copydetectionlib;

public class SingleProcessor {

    public static String getDebugInfo(long handle) {
        return "CD=stand-in, no native copy detection (handle " + handle + ");";
    }

    public static void destroy(long handle) {
    }
}
