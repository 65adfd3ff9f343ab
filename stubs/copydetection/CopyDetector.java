// Stand-in for the maker's native copy detector (JNI), which cannot be had here. It DETECTS NOTHING: detect()
// returns false and the score stays 0, so the app reports no copy score (-1). Each instance holds a distinct,
// non-zero handle, as the native object would; SingleProcessor reads and releases it.
package copydetection;

import com.welrivel.copydetectionlib.image.ImageData;

import java.util.concurrent.atomic.AtomicLong;

public class CopyDetector {
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    public long handle = NEXT_HANDLE.getAndIncrement();
    public String referenceData;
    public String zoneDescriptor;

    public void loadDescriptors(String referenceData, String zoneDescriptor) throws CopyDetectionException {
        if (handle == 0) {
            throw new CopyDetectionException("detector already destroyed");
        }
        this.referenceData = referenceData;
        this.zoneDescriptor = zoneDescriptor;
    }

    /** No native detector: nothing is detected. */
    public boolean detect(ImageData image) throws CopyDetectionException {
        if (handle == 0) {
            throw new CopyDetectionException("detector already destroyed");
        }
        return false;
    }

    public double getScore() {
        return 0.0;
    }
}
