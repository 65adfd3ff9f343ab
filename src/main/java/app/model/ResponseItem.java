package app.model;

import java.io.Serializable;

/**
 * The response of a product to a matched combination.
 */
public class ResponseItem implements Serializable {

    public int responseId;

    public int productId;

    public int userId;

    public String deviceId;

    public boolean uploadAllowed;

    /** JPEG quality, 0 to 100, of the uploaded picture. */
    public int quality;
}
