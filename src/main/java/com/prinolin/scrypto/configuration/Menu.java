package com.prinolin.scrypto.configuration;

/**
 * The menu flags of the configuration: whether scan pictures are uploaded, and whether the
 * detection result is shown for debugging.
 */
public class Menu {
    private final boolean imageUpload;
    private final boolean debugResult;

    public Menu(boolean imageUpload, boolean debugResult) {
        this.imageUpload = imageUpload;
        this.debugResult = debugResult;
    }

    public boolean getImageUpload() {
        return imageUpload;
    }

    public boolean getDebugResult() {
        return debugResult;
    }
}
