/*
 * Runs one verification scan off the UI thread. doInBackground marks the zones it must wait for,
 * submits barcode, copy, country and AI jobs to TaskExecutor, and sleeps on the task's monitor
 * until ResultHandler has a message for every pending zone id. If every reported Boolean was true
 * it asks DynamicComparator for a matching combination. With none it restarts the preview;
 * otherwise it stores a StatResult, may write the JPEG and bumps a verification counter.
 * onPostExecute passes the combination to the callback or warns on an invalid result.
 */
package app.comparator;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.detection.local.AiDetectionTask;
import app.detection.local.BarcodeDecoderTask;
import app.detection.local.CopyDetectionTask;
import app.detection.local.CountryDetectionTask;
import app.detection.local.CpsReporter;
import app.detection.online.OnlineRequest;
import app.executor.TaskExecutor;
import app.files.FileUtils;
import app.model.CombinationData;
import app.model.Product;
import app.model.ResponseItem;
import app.model.StatResult;
import app.model.UploadItem;
import app.model.Zone;
import app.model.ZoneResult;
import app.model.ZoneType;
import app.util.NetworkChecker;
import app.util.ServerSettings;
import com.google.zxing.RGBLuminanceSource;

import com.prinolin.scrypto.configuration.Menu;
import com.prinolin.scrypto.dao.DBInterface;
import com.opencv.AI;
import com.opencv.GrayScaleConversion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;

import scryptoTRACE.codepub.R;

public class DetectionTask extends AsyncTask<Bitmap, Void, CombinationData> {
  public static final String TAG = DetectionTask.class.getSimpleName();
  public final ResultHandler handler;
  public DetectionCallback callback;
  public Product scanConfig;
  public Camera camera;
  public AI ai;
  public DBInterface database;
  public UploadItem statResult;
  public Menu settings;
  public Location location;
  public boolean saveResults;
  public Context context;
  public int mode;
  public int orientation;
  /**
   * Zone ids still awaiting a handler message; filled on the background thread and drained on the
   * handler's thread.
   */
  public Set<Integer> pendingZones = Collections.synchronizedSet(new HashSet<>());
  public Float threshold;
  public Map<Integer, Integer> zoneIndexes;
  /**
   * AND of every non-null Boolean the handler receives; volatile because the handler thread writes
   * it and the background thread reads it after the wait.
   */
  public volatile Boolean validResult = true;
  public String colorProfile;
  public boolean forceUpload = false;
  public final OnlineRequest merger;
  public boolean manualMode;

  public DetectionTask(DetectionCallback callback, Context context, final Product scanConfig,
      Camera camera, UploadItem statResult, AI ai,
      DBInterface databaseHelper, Menu settings, Location location, Float threshold,
      int orientation, boolean saveResults, int mode,
      Map<Integer, Integer> zoneIndexes, String colorProfile, boolean forceUpload,
      OnlineRequest merger, boolean isManualMode) {
    // Handler() binds to the Looper of the constructing thread, so the task must be built on a
    // thread that has one; handleMessage runs there.
    this.handler = new ResultHandler(this);
    this.callback = callback;
    this.scanConfig = scanConfig;
    this.camera = camera;
    this.ai = ai;
    this.threshold = threshold;
    this.orientation = orientation;
    this.database = databaseHelper;
    this.statResult = statResult;
    this.settings = settings;
    this.location = location;
    this.saveResults = saveResults;
    this.context = context;
    this.mode = mode;
    this.zoneIndexes = zoneIndexes;
    this.colorProfile = colorProfile;
    this.forceUpload = forceUpload;
    this.merger = merger;
    this.manualMode = isManualMode;
  }

  @Override
  public CombinationData doInBackground(Bitmap... params) {
    Vector<ZoneDescriptor> aiZones = new Vector<>();
    validResult = true;
    GrayScaleConversion grayScaleConversion =
        NetworkChecker.createConversion(context, colorProfile);
    // This pass only registers pending zones and colour weights; jobs start in the second pass, so
    // every pending id is in the set before any result can arrive.
    for (Map.Entry<Integer, Zone> zone : scanConfig.zones.entrySet()) {
      final int id = zone.getValue().zoneId;
      ZoneType zoneType = zone.getValue().type;
      switch (zoneType) {
        case PRESENCE_ONLY:
        case DESCRIPTOR:
        case CDS:
          // Same zoneIndexes test that adds the zone to aiZones below, so each pending
          // descriptor-style id is covered by the AI job.
          if (zoneIndexes.containsKey(id)) {
            pendingZones.add(id);
          }
          if (zone.getValue().color != null) {
            Float rValue = zone.getValue().color.red;
            Float gValue = zone.getValue().color.green;
            Float bValue = zone.getValue().color.blue;

            if (rValue != null && gValue != null && bValue != null) {
              // Weights apply only if they sum to about one: 0.3 + 0.59 + 0.11 = 1.00 passes, 0.5
              // + 0.5 + 0.5 = 1.5 is ignored. A later qualifying zone overwrites an earlier one's
              // weights.
              if ((rValue + gValue + bValue) >= 0.99f &&
                  (rValue + gValue + bValue) <= 1.01f) {
                grayScaleConversion.setR(rValue);
                grayScaleConversion.setB(bValue);
                grayScaleConversion.setG(gValue);
                grayScaleConversion.setManual(true);
              }
            }
          }
          break;
        // Serial-number, VEOMARK and EXECUTE zones are settled here at once and never enter
        // pendingZones.
        case SERIAL_NUMBER:
        case VEOMARK:
          merger.reportResult(null, zone.getValue());
          break;
        case EXECUTE:
          CpsReporter.setNoResult(zone.getValue());
          break;
        default:
          // Every other type is pending by id; the wait below keeps sleeping until a handler
          // message whose what equals that id arrives.
          pendingZones.add(id);
          break;
      }
    }
    for (Map.Entry<Integer, Zone> zone : scanConfig.zones.entrySet()) {
      Zone zoneInternal = zone.getValue();
      final int id = zoneInternal.zoneId;
      final ZoneType type = zoneInternal.type;
      String message = "Zone id :" + id + " / Type :" + type;
      switch (type) {
        case BARCODE: {
          // The decoder gets the ARGB pixels of params[2]: a 640 x 480 bitmap yields a 307200-int
          // array.
          int width = params[2].getWidth();
          int height = params[2].getHeight();
          int[] pixels = new int[width * height];
          params[2].getPixels(pixels, 0, width, 0, 0, width, height);
          TaskExecutor.submit(
              new BarcodeDecoderTask(new RGBLuminanceSource(width, height, pixels),
                  width, height, zone.getValue(),
                  handler));
          break;
        }
        // CD1 reads params[1], CD2 and CD3 read params[2], so the caller must pass at least three
        // bitmaps whenever these or barcode zones exist.
        case CD1:
          TaskExecutor.submit(
              new CopyDetectionTask(zone.getValue(), params[1], handler));
          break;
        case CD2:
          TaskExecutor.submit(
              new CopyDetectionTask(zone.getValue(), params[2], handler));
          break;
        case CD3:
          TaskExecutor.submit(
              new CopyDetectionTask(zone.getValue(), params[2], handler));
          break;
        case COUNTRY:
          TaskExecutor.submit(
              new CountryDetectionTask(context, zone.getValue(), null, handler));
          break;
      }

      boolean intensity = (type.equals(ZoneType.PRESENCE_ONLY));
      switch (zone.getValue().type) {
        case PRESENCE_ONLY:
        case DESCRIPTOR:
        case CDS:
          if (zoneIndexes.containsKey(id)) {
            aiZones.add(
                new ZoneDescriptor(zone.getValue(), (intensity), zoneIndexes.get(id)));
          }
          break;
      }
    }

    // One AI job covers all descriptor-style zones on params[0]; with none it is not started, and
    // none of those zones is pending.
    if (!aiZones.isEmpty()) {
      //Starting AI detection thread
      TaskExecutor.submit(
          new AiDetectionTask(params[0], ai, threshold, orientation, mode, aiZones, this.handler,
              grayScaleConversion, manualMode));
    }

    // Sleeps while zones are pending, until ResultHandler reports the last one or onCancelled
    // clears them. On interrupt it returns null without restarting the preview.
    synchronized (this) {
      try {
        while (!pendingZones.isEmpty()) {
          this.wait();
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
        return null;
      }
    }

    String mergedMessage = "Valid result merged :" + validResult;
    CombinationData foundCombination = null;
    if (validResult) {
      foundCombination = DynamicComparator.selectMatchingCombination(scanConfig, database,
          merger);
    }
    // No match or an invalid report: preview and scanning state are reset so the user can scan
    // again.
    if (foundCombination == null) {
      camera.startPreview();
      callback.setPreviewEnabled(true);
      callback.setScanning(false);
      callback.onPreviewRestart();
    } else {
      int combinationid = foundCombination.combinationId;
      ResponseItem response = database.selectResponse(scanConfig.id, foundCombination.responseId);
      statResult.response = response;
      Calendar c = Calendar.getInstance();
      Date scanDate = c.getTime();
      String saveFileName = "";
      TreeMap<Integer, ZoneResult> zones = new TreeMap<Integer, ZoneResult>();
      String sourceImage = UUID.randomUUID().toString() + ".jpg";
      // Cleared first; it is set again only after compress runs without a FileNotFoundException.
      statResult.imageName = null;
      // forceUpload alone saves the image; otherwise the upload setting and the response's
      // uploadAllowed must both be true. The response's quality is the 0-100 JPEG quality.
      if (forceUpload || (settings.getImageUpload() && response.uploadAllowed)) {
        int defaultQuality = response.quality;
        File image = FileUtils.createImageFile(context, sourceImage);
        FileOutputStream out = null;
        try {
          out = new FileOutputStream(image);
          params[2].compress(Bitmap.CompressFormat.JPEG, defaultQuality, out);
          statResult.imageName = sourceImage;
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        } finally {
          if (out != null) {
            try {
              out.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }

      // Zones with a value are copied into their own ZoneResult; an unread CDS zone is recorded as
      // NOT_READ and other unread zones are left out. The TreeMap orders by zone id, and messages
      // A and B give saveFileName "A\nB\n".
      for (Zone zone : scanConfig.zones.values()) {
        int printedAntevelZoneId = zone.zoneId;
        ZoneResult zoneResult = zone.result;
        String value = zone.value;
        if (value != null) {
          zoneResult.value = value;
          zoneResult.index = zone.index;
          zoneResult.typeCode = zone.type.code;
          saveFileName = saveFileName + zoneResult.message + "\n";
          zones.put(printedAntevelZoneId, zoneResult);
        } else {
          if (value == null && zone.type.compareTo(ZoneType.CDS) == 0) {
            zoneResult.value = "NOT_READ";
            zoneResult.index = zone.index;
            zoneResult.typeCode = zone.type.code;
            saveFileName = saveFileName + zoneResult.message + "\n";
            zones.put(printedAntevelZoneId, zoneResult);
          }
        }
      }

      StatResult result =
          new StatResult(response.productId, response.userId, response.deviceId, foundCombination.code,
              saveFileName, scanDate, zones);
      result.combination = foundCombination;
      // Without a location fix the coordinates are stored as 0.0, 0.0.
      if (location != null) {
        statResult.latitude = location.getLatitude();
        statResult.longitude = location.getLongitude();
      } else {
        statResult.latitude = 0.0;
        statResult.longitude = 0.0;
      }
      statResult.result = result;
      database.insertStatResult(statResult);
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
      // Persistent count of stored verifications, starting from 0 when absent and raised by one
      // per saved result.
      int results = ServerSettings.getInt(sharedPref, "n_verifications", 0);
      ServerSettings.setInt(sharedPref, "n_verifications", results + 1);
      // The database insert above happens regardless; the callback hears of it only when
      // saveResults is set.
      if (saveResults) {
        callback.onResultSaved(result);
      }
    }
    return foundCombination;
  }

  @Override
  public void onCancelled() {
    synchronized (this) {
      pendingZones.clear();
      this.notify();
    }
    callback.setScanning(false);
  }

  @Override
  public void onPostExecute(CombinationData result) {
    // Finish is always signalled first. A null result with validResult still true, meaning no
    // matching combination, needs nothing more here.
    callback.onDetectionFinished();
    if (result != null) {
      callback.acceptResult(result);
    } else {
      // A zone reported false: long toast, then the cancellation callback.
      if (!validResult) {
        Toast.makeText(context, R.string.cp2_reflection_message, Toast.LENGTH_LONG).show();
        callback.onDetectionCancelled();
      }
    }
  }

  @Override
  public void onPreExecute() {
    super.onPreExecute();
    callback.onDetectionStarted();
  }

  public static class ResultHandler extends Handler {
    /**
     * Weak reference so queued messages do not keep a finished task alive; messages arriving after
     * it is collected are dropped.
     */
    public final WeakReference<DetectionTask> taskRef;

    public ResultHandler(DetectionTask task) {
      this.taskRef = new WeakReference<>(task);
    }

    @Override
    public void handleMessage(Message message) {
      // what is the zone id, obj an optional Boolean. A null obj completes the zone without
      // touching validResult; reports true, false, true leave validResult false.
      final int id = message.what;
      final Boolean response = (Boolean) message.obj;
      final DetectionTask task = taskRef != null ? taskRef.get() : null;
      if (task != null) {
        task.pendingZones.remove(id);
        if (response != null) {
          task.validResult &= response;
        }

        // Only the message that empties the set wakes the background thread, taking the monitor
        // doInBackground waits on.
        if (task.pendingZones.isEmpty()) {
          synchronized (task) {
            task.notify();
          }
        }
      }
    }
  }
}
