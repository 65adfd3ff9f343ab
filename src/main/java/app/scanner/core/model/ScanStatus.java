package app.scanner.core.model;

/**
 * States a manual scan goes through.
 */
public enum ScanStatus {
    IDLE, SCANNING, PROCESSING, DONE
}
