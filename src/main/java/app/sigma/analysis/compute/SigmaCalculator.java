package app.sigma.analysis.compute;

import app.model.Zone;
import app.model.ZoneResult;
import app.util.NetworkChecker;

import java.text.DecimalFormat;
import java.util.List;

/**
 * The zone sigma of a descriptor reading: the mean of its per-edge sigmas. The result's sigmaList
 * holds those sigmas followed by the std dev as its last element, which is not part of the mean.
 */
public class SigmaCalculator {

    /**
     * Returns the mean per-edge sigma, or 0 when the list has no edge sigma (0 or less means
     * unusable).
     */
    public static float computeSigma(ZoneResult result) {
        List<Float> sigmaList = result.sigmaList;
        int edges = sigmaList.size() - 1;
        if (edges < 1) {
            return 0f;
        }
        float sum = 0f;
        for (int i = 0; i < edges; i++) {
            sum += sigmaList.get(i);
        }
        return sum / edges;
    }

    /**
     * Writes the sigma of source into target: its value and its result's value, message and details,
     * as CpsReporter does for the fine sigma.
     */
    public static void applySigma(Zone target, ZoneResult source) {
        float sigma = computeSigma(source);
        String sigmaText = "" + sigma;
        DecimalFormat decimalFormat = NetworkChecker.newDecimalFormat();
        ZoneResult targetResult = target.result;
        target.value = sigmaText;
        targetResult.value = sigmaText;
        targetResult.message = "Zone:" + target.zoneId + "\nSigma:\n" + decimalFormat.format(sigma) + "\n\n";
        targetResult.details = "Zone=" + target.zoneId + ";Sigma=" + decimalFormat.format(sigma) + ";";
    }
}
