/*
 * Receives detection progress from DetectionTask: start, finish and cancel, preview and scanning
 * state, the matched combination and the stored result, plus zone messages.
 */
package app.comparator;

import app.model.CombinationData;
import app.model.StatResult;
import app.model.Zone;

public interface DetectionCallback {
  void showZoneMessage(final String msg, Zone zone);

  boolean acceptResult(CombinationData foundCombination);

  void setPreviewEnabled(boolean enabled);

  void onResultSaved(StatResult result);

  void setScanning(boolean scanning);

  void onDetectionStarted();

  void onDetectionFinished();

  void onDetectionCancelled();

  void onPreviewRestart();
}
