package app.detection.online;

import android.location.Location;

import app.comparator.DetectionCallback;
import app.executor.TaskRunner;
import app.model.Zone;

import com.prinolin.scrypto.network.amazon.api.SNFutureTask;
import com.prinolin.scrypto.network.amazon.api.VMFutureTask;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs the online serial/part number and VeoMark checks for a zone and writes the outcome onto it.
 * The user, product, credentials and device fields set here are sent with every call.
 */
public class OnlineRequest {
    //region Attributes
    public DetectionCallback productDetectionTaskListener;

    public Location location;
    public int userId;
    public int productId;
    public String username;
    public String password;
    public String deviceId;
    public boolean isPublic;
    //endregion

    //region Constructor
    public OnlineRequest(DetectionCallback productDetectionTaskListener, Location location, int userid, int productid, String username, String password, String deviceId, boolean isPublic) {
        //region Set server environment variables
        this.productDetectionTaskListener = productDetectionTaskListener;
        this.userId = userid;
        this.productId = productid;
        this.username = username;
        this.password = password;
        this.deviceId = deviceId;
        this.isPublic = isPublic;
        this.location = location;
        //endregion
    }
    //endregion

    //region Methods
    //region --- API call for serial number / part number linear barcode zones
    public Boolean checkSerialNumberOnline(OnlineCompareRequest request) {
        //region Get Location Info
        double latitude = 0;
        double longitude = 0;

        // Without a location fix, the coordinates are sent as 0, 0.
        if(location != null){
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        //endregion

        String scannedSerialNumber = null;
        String scannedPartNumber = null;
        String resultMessage;

        //region Get scanned serial number
        if (request.firstType != null && request.firstType.compareTo("serial_number") == 0) {
            scannedSerialNumber = request.firstValue;
        } else if (request.secondType != null && request.secondType.compareTo("serial_number") == 0) {
            scannedSerialNumber = request.secondValue;
        }
        //endregion

        //region Get scanned part number
        if (request.firstType != null && request.firstType.compareTo("part_number") == 0) {
            scannedPartNumber = request.firstValue;
        } else if (request.secondType != null && request.secondType.compareTo("part_number") == 0) {
            scannedPartNumber = request.secondValue;
        }
        //endregion

        //region Send api call
        FutureTask<Boolean> hasMultiSerialTask = SNFutureTask.createFutureTaskForSerialNumber(request.zone.code, latitude, longitude, userId, productId, request.zone.zoneId, scannedSerialNumber, scannedPartNumber, username, password, deviceId, isPublic);
        // The task runs through TaskRunner, while the get() below blocks this calling thread until
        // the answer arrives.
        TaskRunner.run(hasMultiSerialTask);
        //endregion

        //region Get serial & part number APImanager response
        Boolean result = null;

        try {
            // This waits at most 20 seconds. A timeout, an interruption or a failed task all leave
            // result null, which reportResult shows as offline.
            result = hasMultiSerialTask.get(20, TimeUnit.SECONDS);
            resultMessage = "SerialNumber Online result : " + result;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // No answer: the result stays null and is reported as offline; an interruption is kept
            // for the caller
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        }
        //endregion

        //region Set zone results
        reportResult(result, request.zone);
        //endregion

        return result;
    }
    //endregion

    //region --- API call for VeoMark zones
    public Boolean checkVeoMarkOnline(VeoMarkRequest request) {
        // There are three outcomes: null means no answer in time, false means a reply without a
        // message, and otherwise the value comes from the zone's validity flag.
        Boolean result = null;

        //region Get Location Info
        double latitude = 0;
        double longitude = 0;

        if(location != null){
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        //endregion

        //region Send api call
        FutureTask<String> futureTask = VMFutureTask.createFutureTaskForVeoMarkServer(request.zone.code, latitude, longitude, userId, productId, request.zone.zoneId, request.value, username, password, deviceId, isPublic);
        TaskRunner.run(futureTask);
        //endregion

        //region Get veoMark APImanager response
        try {
            // This uses the same 20 second limit as the serial number check.
            String stringResult = futureTask.get(20, TimeUnit.SECONDS);

            // A reply with at least two comma-separated fields is shown, its second field as the
            // zone message; any other reply fails the check.
            if (stringResult != null && stringResult.split(",").length > 1) {
                String resultMessage = stringResult.split(",")[1];

                productDetectionTaskListener.showZoneMessage(resultMessage, request.zone);
                // The returned value is read from zone.result.valid after the message is shown.
                // The reply text is not parsed for it.
                result = request.zone.result.valid;
            } else
                result = false;

        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // No answer: the result stays null and is reported as offline; an interruption is kept
            // for the caller
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        }
        //endregion

        //region Set zone results
        reportResult(result, request.zone);
        //endregion

        return result;
    }
    //endregion

    //region ------ toString
    @Override
    public String toString() {
        return new StringBuilder()
                .append("OnlineRequest{")
                .append("productDetectionTaskListener=").append(productDetectionTaskListener)
                .append(", location=").append(location)
                .append(", userid=").append(userId)
                .append(", productid=").append(productId)
                .append(", username='").append(username).append('\'')
                .append(", password='").append(password).append('\'')
                .append(", deviceid='").append(deviceId).append('\'')
                .append(", ispublic=").append(isPublic)
                .append('}').toString();
    }
    //endregion


    //region ------ reportResult
    public void reportResult(Boolean result, Zone zone) {
        // This always overwrites the zone's message, details and value. For zone 3, result
        // true and format QR_CODE, details become "Zone=3;API online, result : true;QR_CODE".
        String resultMessage;

        if (result != null) {
            resultMessage = "API online, result : " + result;
        } else {
            resultMessage = "API offline or wrong barcode";
        }

        zone.result.message = new StringBuilder().append("Zone ").append(zone.zoneId).append("\n").append(resultMessage).append("\n").append(zone.format).toString();
        zone.result.details = new StringBuilder().append("Zone=").append(zone.zoneId).append(";").append(resultMessage).append(";").append(zone.format).toString();
        // value holds the status text, not the Boolean itself.
        zone.value = "" + resultMessage;
    }
    //endregion
    //endregion
}
