package app.model;

/**
 * The video preview settings of a zone.
 */
public class VideoPreviewItem {
}
