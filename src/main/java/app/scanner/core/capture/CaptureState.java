package app.scanner.core.capture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The exposures of one manual capture and the step the capture is at.
 */
public class CaptureState {

    public enum RecognitionStep { Start, PictureTaken }

    public enum ExposureMode { Picture, PictureWithFlash }

    public final Collection<ExposureMode> exposureModes;
    public final State state = new State();

    public CaptureState(Collection<ExposureMode> exposureModes) {
        this.exposureModes = exposureModes;
    }

    /** The exposures of a capture: the flash picture is added when the configuration needs it. */
    public static CaptureState create(boolean withFlashPicture) {
        List<ExposureMode> modes = new ArrayList<>();
        modes.add(ExposureMode.Picture);
        if (withFlashPicture) {
            modes.add(ExposureMode.PictureWithFlash);
        }
        return new CaptureState(modes);
    }

    public void reset() {
        state.exposureIndex = -1;
    }

    /**
     * Start goes to the first exposure, each PictureTaken to the next one.
     */
    public class State {
        public int exposureIndex = -1;

        public void setStep(RecognitionStep step) {
            if (step == RecognitionStep.Start) {
                exposureIndex = 0;
            } else if (exposureIndex >= 0) {
                exposureIndex++;
            }
        }

        /** The exposure to shoot now, or null before Start and once every exposure is done. */
        public ExposureMode getExposureMode() {
            if (exposureIndex < 0 || exposureIndex >= exposureModes.size()) {
                return null;
            }
            return new ArrayList<>(exposureModes).get(exposureIndex);
        }
    }
}
