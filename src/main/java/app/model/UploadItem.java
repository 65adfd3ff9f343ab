package app.model;

import java.io.Serializable;

/**
 * A result waiting for upload, with its picture's file name (null when there is none) and where
 * it was taken.
 */
public class UploadItem implements Serializable {

    public StatResult result;

    public ResponseItem response;

    public String imageName;

    public double latitude;

    public double longitude;
}
