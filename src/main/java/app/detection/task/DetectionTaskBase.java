/*
 * Runs one detection pass over a bitmap, but run() casts itself to AiDetectionTask and reads that
 * subclass's engine, scaling, gray-scale settings and result map, so only that subclass can run it
 * without a ClassCastException. It resets the engine's thresholding, clears the shared result map
 * and decodes the lines of every descriptor in one engine call. It then walks the descriptors,
 * decodes each zone's number and writes a message and a details string into the zone's result.
 * Non-CDS zones get semicolon-separated reports of code, edge movements, sigmas and line counts,
 * while CDS zones go through CpsReporter and optional version 1.0 JSON parameters. Once every zone
 * is filled, each zone id is posted to the handler if it is still reachable.
 */
package app.detection.task;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import app.comparator.ZoneDescriptor;
import app.detection.local.AiDetectionTask;
import app.detection.local.CpsReporter;

import app.model.Zone;
import app.model.ZoneResult;
import app.model.ZoneType;
import app.util.NetworkChecker;
import c.c.a.storage.ImageFiles;

import com.prinolin.scrypto.detection.zones.cds.json.CDSGenericJsonParametersReader;
import com.prinolin.scrypto.detection.zones.cds.json.v1.VersionItemDTOv1;
import com.opencv.ResultDetection;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;

public abstract class DetectionTaskBase implements Runnable {

    public final Bitmap bitmap;
    /**
     * Held weakly, so a pending task does not keep the handler alive; if it has been collected,
     * the zones are still filled but no messages are sent.
     */
    public WeakReference<Handler> handler;
    /**
     * Iterated twice by run(): first to decode and fill each zone, then to post one message per
     * zone id.
     */
    public Vector<ZoneDescriptor> descriptors;
    /**
     * Sent as the obj of every result message, next to the zone id.
     */
    public Boolean enabled = true;

    /**
     * The vector is stored as given, so the caller and the task share the same descriptor objects
     * and their zones receive the results.
     */
    public DetectionTaskBase(Bitmap detectionBitmap, Handler resultHandler, Vector<ZoneDescriptor> zoneDescriptors) {
        bitmap = detectionBitmap;
        handler = new WeakReference<>(resultHandler);
        descriptors = zoneDescriptors;
    }

    @Override
    public void run() {
        // Every later field access goes through this cast, including fields declared here, so
        // run() needs the AiDetectionTask subclass.
        AiDetectionTask thisTask = (AiDetectionTask)(this);

        String startMessage = "StCodeThreadedDetectionTask execution started with " + thisTask.descriptors.size() + " descriptors";

        // Both resets happen before decoding, so thresholding state and map entries from a
        // previous run cannot leak into the lookups below; a key absent from the map sends its
        // zone to the no-result branch.
        thisTask.aiEngine.resetScanThresholding();

        thisTask.resultsById.clear();

        // scaleX is passed as a percentage divided by 100, e.g. 150 becomes 1.5F; the decode call
        // fills resultsById keyed by descriptor key.
        long time = System.currentTimeMillis();
        //Inside an active thread decode the descriptor zones
        thisTask.aiEngine.decodeLinesImageWithRangeThresholdWithBitmap(thisTask.bitmap, thisTask.scaleX / 100.0F, thisTask.detectionCount, thisTask.grayScaleConversion, thisTask.resultsById);
        time = System.currentTimeMillis();
        for(ZoneDescriptor descriptor: thisTask.descriptors) {
            ResultDetection result = thisTask.resultsById.get(descriptor.key);
            // -1 is the no-code value used throughout: it is written to zone.value and selects the
            // fallback strings from buildResultStrings.
            int code = -1;

            if(result!=null) {
                // Line-only zones decode no number: value is "0", the message shows "0 (PO)", and
                // the four counts appear slash-separated in rl/pl/vl/tl order in the message and
                // as NoRL/NoPL/NoVL/NoTL in the details.
                if(descriptor.lineOnly) { //line only
                    descriptor.zone.value = "0";
                    ZoneResult zoneResult = descriptor.zone.result;
                    int rl = result.getN_decoded_lines();
                    int pl = result.getNumber_partial_lines();
                    int vl = thisTask.aiEngine.getNumberDescriptorValidLines(descriptor.key);
                    int tl = thisTask.aiEngine.getNumberDescriptorLines(descriptor.key);
                    String[] resultStrings = {"Zone " + descriptor.zone.zoneId + ";\n0 (PO);\n\n\n\n" + rl + "/" + pl + "/" + vl + "/" + tl + ";\n",
                            "Zone=" + descriptor.zone.zoneId + ";Code=0;" + "NoRL=" + rl + ";NoPL=" + pl + ";NoVL=" + vl + ";NoTL=" + tl + ";"
                    };
                    zoneResult.message = resultStrings[0];
                    zoneResult.details = resultStrings[1];
                } else { // with code
                    boolean qualityCheckFailed = false;
                    boolean isCDS = false;

                    time = System.currentTimeMillis();
                    Zone z = descriptor.zone;

                    // Each code zone gets a new path from ImageFiles handed to the engine before
                    // its decode call.
                    String imageFilePath = ImageFiles.nextImagePath();
                    thisTask.aiEngine.setImageFilePath(imageFilePath);

                    // compareTo returns 0 only for the same enum constant, so this is an equality
                    // test against CDS.
                    isCDS = z.type.compareTo(ZoneType.CDS) == 0;
                    //decode the Zone
                    code = (thisTask.aiEngine.decodeNumberWithRangeThresholdWithBitmap(thisTask.bitmap, descriptor.key, thisTask.grayScaleConversion, result));
                    time = System.currentTimeMillis();

                    // The quality check runs only for a decoded non-CDS code; the mitigation
                    // defaults to 1.0 when the zone has no thresholds or no mitigation value. A
                    // failed check clears the code and marks it only when useGrayScale is set;
                    // otherwise the decoded code is kept.
                    if (code != -1 && !isCDS) {
                        float mitigationThreshold = (descriptor.zone.thresholds != null && descriptor.zone.thresholds.qualityCheckMitigation != null) ? descriptor.zone.thresholds.qualityCheckMitigation : 1.0F;
                        if (!thisTask.aiEngine.qualityCheckAfterResultDecoding(descriptor.key, mitigationThreshold)) {
                            if(thisTask.useGrayScale) {
                                code = -1;
                                qualityCheckFailed = true;
                            }
                        }
                    }
                    int rl = result.getN_decoded_lines();
                    int pl = result.getNumber_partial_lines();
                    float blurIndex = thisTask.aiEngine.getBlurIndex();

                    float verticalBlurIndex = thisTask.aiEngine.getVerticalBlurIndex();

                    int vl = thisTask.aiEngine.getNumberDescriptorValidLines(descriptor.key);
                    int tl = thisTask.aiEngine.getNumberDescriptorLines(descriptor.key);

                    // Decimal string of the code, so "-1" when decoding failed or the quality
                    // check cleared it.
                    descriptor.zone.value = Integer.toString(code);

                    // fill in the zone result fields
                    ZoneResult zoneResult = descriptor.zone.result;

                    // The per-edge sigmas come first and the first standard deviation is appended
                    // last, e.g. sigmas {a, b} and stdDev[0] = s give [a, b, s].
                    ArrayList<Float> sigmaList = new ArrayList<Float>();
                    for (float s : thisTask.aiEngine.getSigma(descriptor.key))
                        sigmaList.add(s);
                    sigmaList.add(thisTask.aiEngine.getStdDevs(descriptor.key)[0]);
                    zoneResult.sigmaList = sigmaList;
                    float[] fineSigma = thisTask.aiEngine.getFineSigma();
                    // An empty fine sigma array leaves the zone's previous fineSigma in place.
                    if (fineSigma.length > 0)
                        zoneResult.fineSigma = fineSigma;
                    zoneResult.fineSigmaQC = thisTask.aiEngine.getFineSigmaQC();

                    zoneResult.blurIndex = blurIndex;
                    zoneResult.verticalBlurIndex = verticalBlurIndex;

                    String[] resultStrings = null;

                    if (!isCDS) {
                        DecimalFormat decimalFormat = NetworkChecker.newDecimalFormat();
                        String summary = "Zone " + descriptor.zone.zoneId + ";\n";
                        String details = "Zone=" + descriptor.zone.zoneId + ";";
                        if (code == -1 && !qualityCheckFailed) {
                            String code_msg = "Error: n.0 - " + null + ";\n";
                            summary += code + "\n\n\n";
                            summary += code_msg;

                            summary += rl + "/" + pl + "/" + vl + "/" + tl + ";\n";
                            summary += "BlurScore:" + blurIndex + ";\n";
                        } else {

                            // Edges are read in reverse for this string; 0, 1 and 2 map to L, C
                            // and R and any other value adds nothing, e.g. edgeMov {0, 2} gives
                            // "RL".
                            String mov = "";
                            float[] edgeValues = thisTask.aiEngine.getEdgesValues(descriptor.key);
                            int[] edgeMov = thisTask.aiEngine.getEdgesMovements();
                            // edgeValues holds three floats per edge, of which only the first two
                            // are read below, so 9 floats mean 3 edges; edgeMov must have at least
                            // that many entries.
                            int l = edgeValues.length / 3;

                            for (int i = 0; i < l; i++) {
                                switch (edgeMov[l - i - 1]) {
                                    case 0:
                                        mov += "L";
                                        break;
                                    case 1:
                                        mov += "C";
                                        break;
                                    case 2:
                                        mov += "R";
                                        break;
                                }
                            }

                            summary += code + ";\n";
                            summary += mov + ";\n";

                            details += "Code=" + code + ";";
                            details += "Mov=" + mov + ";";

                            float[] bleedingV = thisTask.aiEngine.getBleedingValues(descriptor.key);
                            if (bleedingV != null && bleedingV.length > 0) {
                                // Calibration is a quarter of the difference of the first two
                                // bleeding values, e.g. 10 and 2 give "2.0".
                                String cal = "" + (bleedingV[0] - bleedingV[1]) / 4.0F;
                                summary += cal + ";\n";
                                details += "Cal=" + cal + ";";
                            }

                            float[] stdDev = thisTask.aiEngine.getStdDevs(descriptor.key);
                            if (stdDev != null && stdDev.length > 0) {
                                String stdDevString = "" + decimalFormat.format(stdDev[0]);
                                summary += stdDevString + ";\n";
                                details += "StdDev=" + stdDevString + ";";
                            }

                            summary += rl + "/" + pl + "/" + vl + "/" + tl + ";\n";

                            summary += "BlurScore:" + blurIndex + ";\n";

                            details += "NoRL=" + rl + ";";
                            details += "NoPL=" + pl + ";";

                            details += "NoVL=" + vl + ";";
                            details += "NoTL=" + tl + ";";


                            summary += "\n";

                            float[] thresholdsV = thisTask.aiEngine.getSigma(descriptor.key);

                            // The zone's own shift threshold overrides scaleY; it divides T1 to
                            // give T2 below.
                            float shiftThreshold = thisTask.scaleY;
                            if (descriptor.zone.thresholds != null && descriptor.zone.thresholds.shiftThreshold != null)
                                shiftThreshold = descriptor.zone.thresholds.shiftThreshold;

                            for (int i = 0; i < l; i++) {

                                // Offsets i*3 and i*3+1 pick the first two floats of edge i.
                                float thr0 = edgeValues[i * 3 + 0];
                                float thr1 = edgeValues[i * 3 + 1];
                                // E is the negated first value truncated toward zero, e.g. -12.7
                                // gives "12"; T2 truncates T1 over the shift, e.g. 48 / 16 gives
                                // "3".
                                String thr0_string = "" + (int) -thr0;
                                String thr1_string = "" + (int) thr1;
                                String thr1_sub16_string = "" + (int) (thr1 / shiftThreshold);

                                String movement = null;
                                // Unlike the movement string above, edges are read here in forward
                                // order; an unmatched value leaves movement null, which prints as
                                // "null".
                                switch (edgeMov[i]) {
                                    case 0:
                                        movement = "L";
                                        break;
                                    case 1:
                                        movement = "C";
                                        break;
                                    case 2:
                                        movement = "R";
                                        break;
                                }

                                // Sigma is reported as 0 when the engine returns no sigma array.
                                float thresholdV = 0f;
                                if (thresholdsV != null) {
                                    thresholdV = thresholdsV[i];
                                }

                                // One summary line per edge in the form T1,T2/E/sigma/movement.
                                summary += thr1_string + "," + thr1_sub16_string + "/" + thr0_string + "/" + decimalFormat.format(thresholdV) + "/" + movement + ";\n";

                                int index = i + 1;
                                // Edge keys are numbered from 1, so the first edge is written as
                                // E1.
                                details += "E" + index + "=" + thr0_string + ";T1=" + thr1_string + ";T2=" + thr1_sub16_string + ";Mov=" + movement + ";Sigma=" + decimalFormat.format(thresholdV) + ";";

                            }

                            details += "BlurScore=" + blurIndex + ";";
                            details += "ErrorOnFit=" + thisTask.aiEngine.getErrorOnFit() + ";";
                            // The result angle is in radians and is reported in degrees.
                            details += "Angle=" + Math.toDegrees(result.getAngle()) + ";";
                            details += "ShiftThreshold=" + shiftThreshold + ";";

                            float qualityCheckMitigation = 1;
                            if (descriptor.zone.thresholds != null && descriptor.zone.thresholds.qualityCheckMitigation != null) {
                                qualityCheckMitigation = descriptor.zone.thresholds.qualityCheckMitigation;
                            }

                            details += "QualityCheckMitigation=" + qualityCheckMitigation + ";";
                            // The RGB weights are appended only when the gray-scale conversion is
                            // manual.
                            if (thisTask.grayScaleConversion.isManual())
                                details += "GrayScaleManualConversionRGB=" + thisTask.grayScaleConversion.getR() + "," + thisTask.grayScaleConversion.getG() + "," + thisTask.grayScaleConversion.getB() + ";";
                            details += "V=" + thisTask.aiEngine.getVersion() + ";";
                        }
                        resultStrings = new String[]{summary, details};

                        // The report built above is kept when a code was decoded or the quality
                        // check failed; otherwise buildResultStrings supplies both strings
                        // instead.
                        if (code != -1 || qualityCheckFailed) {
                            zoneResult.message = resultStrings[0];
                            zoneResult.details = resultStrings[1];
                        } else {
                            resultStrings = thisTask.buildResultStrings(descriptor);
                            zoneResult.message = resultStrings[0];
                            zoneResult.details = resultStrings[1];
                        }
                    }
                    else {

                        // The zone is first set to no result and then overwritten only if the
                        // version 1.0 parameters parse; JSON that is not parsable as 1.0 leaves it
                        // in that state. The indicator is computed from the zone result filled
                        // above with sigmas and blur indices.
                        CpsReporter.setNoResult(z);
                        CpsReporter cpsReporter = new CpsReporter();
                        CpsReporter.CpsIndicator cpsIndicator = cpsReporter.computeIndicator(zoneResult);
                        float version1adjustmentCDS = 0.0f;
                        float version1blurThreshold = 0.0f;
                        float version1blurVerticalThreshold = 0.0f;

                        // When the parser returns null the three parameters stay 0, so any
                        // positive blur exceeds its threshold.
                        if (CDSGenericJsonParametersReader.isJsonParsable("1.0", z.jsonParameters)) {
                            VersionItemDTOv1 cds_params_V1 = CDSGenericJsonParametersReader.parseV1JsonParameters(z.jsonParameters);
                            if (cds_params_V1 != null) {
                                version1adjustmentCDS = cds_params_V1.getCDS_Separation_Shift();
                                version1blurThreshold = cds_params_V1.getQUALITY_Blur_Threshold();
                                version1blurVerticalThreshold = cds_params_V1.getQUALITY_Blur_V_Threshold();
                            }


                            // The quality check fails if either blur exceeds its threshold or the
                            // fine sigma check failed; the report then shows FineSigmaQC false and
                            // the fine sigma minus the separation shift, e.g. 3.2 minus 0.5 gives
                            // 2.7.
                            if (cpsIndicator.blurIndexInMicron > version1blurThreshold ||
                                    cpsIndicator.verticalBlurIndexInMicron > version1blurVerticalThreshold ||
                                    !cpsIndicator.fineSigmaQC) {
                                float fineSigmaResult = cpsIndicator.finalFineSigma - version1adjustmentCDS;
                                DecimalFormat decimalFormat = NetworkChecker.newDecimalFormat();
                                String fineSigmaString = decimalFormat.format(fineSigmaResult);

                                String summary = "Zone:" + z.zoneId;
                                summary += "\nFineSigma:\n" + fineSigmaString;
                                summary += "\nFineSigmaQC:" + false;
                                summary += "\nBlurInMicron(H):" + decimalFormat.format(cpsIndicator.blurIndexInMicron);
                                summary += "\nBlurInMicron(V):" + decimalFormat.format(cpsIndicator.verticalBlurIndexInMicron);
                                summary += "\nAdjustmentCDS:" + decimalFormat.format(version1adjustmentCDS);
                                summary += "\nblur_H_Threshold:" + decimalFormat.format(version1blurThreshold);
                                summary += "\nblur_V_Threshold:" + decimalFormat.format(version1blurVerticalThreshold);
                                summary += "\nversionCDSparameters:" + "1.0";

                                summary += "\n\n";

                                String details = "Zone=" + z.zoneId + ";";
                                details += "FineSigma=" + fineSigmaString + ";";
                                details += "FineSigmaQC=" + false + ";";
                                details += "BlurInMicron_H=" + decimalFormat.format(cpsIndicator.blurIndexInMicron) + ";";
                                details += "BlurInMicron_V=" + decimalFormat.format(cpsIndicator.verticalBlurIndexInMicron) + ";";
                                details += "AdjustmentCDS=" + decimalFormat.format(version1adjustmentCDS) + ";";
                                details += "blur_H_Threshold=" + decimalFormat.format(version1blurThreshold) + ";";
                                details += "blur_V_Threshold=" + decimalFormat.format(version1blurVerticalThreshold) + ";";
                                details += "versionCDSparameters=" + "1.0" + ";";


                                zoneResult.message = summary;
                                zoneResult.details = details;

                            }
                            else {
                                // A passing check lets CpsReporter write the report with the same
                                // shift and thresholds.
                                CpsReporter.reportFineSigma(z, zoneResult, version1adjustmentCDS, version1blurThreshold, version1blurVerticalThreshold);
                            }
                        }
                    }
                }
            } else { // result==null
                // Without an engine result, non-CDS zones get value "-1" and the fallback strings,
                // while CDS zones are only set to no result.
                Zone z = descriptor.zone;

                boolean isCDS = z.type.compareTo(ZoneType.CDS) == 0;

                if (!isCDS) {
                    descriptor.zone.value = "-1";
                    ZoneResult zoneResult = descriptor.zone.result;
                    String[] resultStrings = thisTask.buildResultStrings(descriptor);
                    zoneResult.message = resultStrings[0];
                    zoneResult.details = resultStrings[1];
                } else
                    CpsReporter.setNoResult(z);
            }
        }

        // Messages are sent only after every zone is filled, so a receiver reading zone results
        // sees the whole pass; each message carries the zone id as what and enabled as obj.
        Handler resultHandler = thisTask.handler.get();
        if (resultHandler != null) {
            for (ZoneDescriptor descriptor : thisTask.descriptors) {
                int zoneId = descriptor.zone.zoneId;
                Message msg = resultHandler.obtainMessage(zoneId, thisTask.enabled);
                resultHandler.sendMessage(msg);
            }
        }
    }

}
