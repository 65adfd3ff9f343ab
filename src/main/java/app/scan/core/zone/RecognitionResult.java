package app.scan.core.zone;

/**
 * A recognition event passed to {@link app.scan.core.view.preview.ResultViewListener#onRecognitionResult}.
 */
public class RecognitionResult {
}
