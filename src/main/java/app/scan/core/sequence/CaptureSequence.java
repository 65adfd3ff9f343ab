package app.scan.core.sequence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The ordered pictures of one capture: a plain picture, optionally followed by a flash picture.
 */
public class CaptureSequence {

    public enum Step { Picture, PictureWithFlash }

    public enum Event { Start, PictureTaken }

    public final Collection<Step> steps;
    public final Tracker tracker = new Tracker();

    public CaptureSequence(Collection<Step> steps) {
        this.steps = steps;
    }

    /** The steps of a capture: the flash picture is added when the configuration needs it. */
    public static CaptureSequence create(boolean withFlashPicture) {
        List<Step> steps = new ArrayList<>();
        steps.add(Step.Picture);
        if (withFlashPicture) {
            steps.add(Step.PictureWithFlash);
        }
        return new CaptureSequence(steps);
    }

    public void reset() {
        tracker.index = -1;
    }

    /**
     * Follows the steps: Start goes to the first one, each PictureTaken to the next; past the last
     * step the sequence is done.
     */
    public class Tracker {
        public int index = -1;

        public void onEvent(Event event) {
            if (event == Event.Start) {
                index = 0;
            } else if (index >= 0) {
                index++;
            }
        }

        /** The step to shoot now, or null before Start and once every step is done. */
        public Step current() {
            if (index < 0 || index >= steps.size()) {
                return null;
            }
            return new ArrayList<>(steps).get(index);
        }
    }
}
