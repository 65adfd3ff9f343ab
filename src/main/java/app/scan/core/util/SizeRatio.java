package app.scan.core.util;

/**
 * An aspect ratio reduced by the greatest common divisor, so 640x480 and 320x240 are both 4:3.
 */
public class SizeRatio {
    public final int x;
    public final int y;

    public SizeRatio(int width, int height) {
        int gcd = gcd(width, height);
        this.x = gcd == 0 ? width : width / gcd;
        this.y = gcd == 0 ? height : height / gcd;
    }

    public static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SizeRatio && ((SizeRatio) o).x == x && ((SizeRatio) o).y == y;
    }

    @Override
    public int hashCode() {
        return 31 * x + y;
    }
}
