// Stand-in for the maker's native copy-detection library's error (see CopyDetector.java).
package copydetection;

public class CopyDetectionException extends Exception {
    public CopyDetectionException(String message) {
        super(message);
    }
}
