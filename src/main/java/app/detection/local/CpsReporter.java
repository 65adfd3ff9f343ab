/*
 * Writes CPS fine-sigma outcomes into a zone's message, details and value, or clears them with -1
 * markers. reportFineSigma reads a ZoneResult and wraps its first fine sigma, QC flag and blur
 * indices in a CpsIndicator. It subtracts the CDS adjustment and formats the numbers into a
 * multi-line display text and a key=value detail text. The indicator is an inner class, so it is
 * created through an instance of the reporter.
 */
package app.detection.local;

import app.model.Zone;
import app.model.ZoneResult;
import app.util.NetworkChecker;

import java.text.DecimalFormat;

public class CpsReporter {
    //region Methods
    //region --- setNoResult
    public static void setNoResult(Zone zone) {
        // For zone 4 this gives "Zone 4;\n-1;\n\n\n\n" and "Zone=4;-1;", and it clears both
        // zone.value and result.value.
        String message = new StringBuilder().append("Zone ").append(zone.zoneId).append(";\n-1;\n\n\n\n").toString();

        String details = new StringBuilder().append("Zone=").append(zone.zoneId).append(";-1;").toString();

        zone.result.message = message;
        zone.result.details = details;
        zone.value = null;
        zone.result.value = null;
    }
    //endregion

    //region --- ReportFineSigma
    public static void reportFineSigma(Zone detectable, ZoneResult result, float adjustmentCds, float blurHThreshold, float blurVThreshold) {
        // CpsIndicator is a non-static inner class and needs an enclosing instance, hence the
        // throwaway reporter. The indicator is read from the result argument while the output goes
        // to detectable.result, and these can be different objects.
        CpsIndicator indicator = new CpsReporter().computeIndicator(result);

        // For example, fineSigma[0] 3.75 and adjustmentCds 0.25 give 3.5, whose raw text is "3.5".
        float resultFineSigmaValue = (indicator.getFinalFineSigma() - adjustmentCds);

        // zone.value and result.value get this raw float text, while message and details use the decimal
        // format. The two renderings can differ.
        String resultFineSigmaStr = new StringBuilder().append(resultFineSigmaValue).toString();


        // One formatter renders every number in message and details, so both texts share its
        // pattern.
        DecimalFormat decimalFormat = NetworkChecker.newDecimalFormat();

        StringBuilder resultFineSigmaFloat = new StringBuilder();
        resultFineSigmaFloat.append(decimalFormat.format(resultFineSigmaValue));

        String[] data = new String[2];
        // Besides the values, the display text carries the QC flag as true or false and the
        // parameter version as the constant "1.0".
        data[0] = new StringBuilder().
                append("Zone:").
                append(detectable.zoneId).
                append("\nFineSigma:\n").
                append(resultFineSigmaFloat.toString()).
                append("\nFineSigmaQC:").
                append(indicator.isFineSigmaQC()).
                append("\nBlurInMicron(H):").
                append(decimalFormat.format(indicator.blurIndexInMicron)).
                append("\nBlurInMicron(V):").
                append(decimalFormat.format(indicator.getVerticalBlurIndexInMicron())).
                append("\nAdjustmentCDS:").
                append(decimalFormat.format(adjustmentCds)).
                append("\nblur_H_Threshold:").
                append(decimalFormat.format(blurHThreshold)).
                append("\nblur_V_Threshold:").
                append(decimalFormat.format(blurVThreshold)).
                append("\nversionCDSparameters:").
                append("1.0").
                append("\n\n").toString();
        // The details repeat the message field for field as key=value pairs joined by semicolons,
        // ending with one.
        data[1] = new StringBuilder().
                append("Zone=").
                append(detectable.zoneId).
                append(";FineSigma=").
                append(resultFineSigmaFloat.toString()).
                append(";FineSigmaQC=").
                append(indicator.isFineSigmaQC()).
                append(";BlurInMicron_H=").
                append(decimalFormat.format(indicator.blurIndexInMicron)).
                append(";BlurInMicron_V=").
                append(decimalFormat.format(indicator.getVerticalBlurIndexInMicron())).
                append(";AdjustmentCDS=").
                append(decimalFormat.format(adjustmentCds)).
                append(";blur_H_Threshold=").
                append(decimalFormat.format(blurHThreshold)).
                append(";blur_V_Threshold=").
                append(decimalFormat.format(blurVThreshold)).
                append(";versionCDSparameters=").
                append("1.0").
                append(";").toString();

        ZoneResult zoneResult = detectable.result;

        detectable.value = resultFineSigmaStr;
        zoneResult.value = resultFineSigmaStr;
        zoneResult.message = data[0];
        zoneResult.details = data[1];
    }
    //endregion

    //region --- ComputeIndicator
    public CpsIndicator computeIndicator(ZoneResult result) {
        // Only the first element of fineSigma is used: an empty array throws
        // ArrayIndexOutOfBoundsException and a null one throws NullPointerException.
        return new CpsIndicator(result.fineSigma[0], result.fineSigmaQC, result.blurIndex, result.verticalBlurIndex);
    }
    //endregion
    //endregion

    public class CpsIndicator {
        //region Attributes
        public float finalFineSigma;
        /**
         * blurIndexInMicron has no getter and is read directly as a field by reportFineSigma.
         */
        public float blurIndexInMicron;
        public float verticalBlurIndexInMicron;
        public boolean fineSigmaQC;
        //endregion

        //region Constructor
        public CpsIndicator(float finalFineSigma, boolean fineSigmaQC, float blurIndexInMicron, float verticalBlurIndexInMicron) {
            this.finalFineSigma = finalFineSigma;
            this.fineSigmaQC = fineSigmaQC;
            this.blurIndexInMicron = blurIndexInMicron;
            this.verticalBlurIndexInMicron = verticalBlurIndexInMicron;
        }
        //endregion

        //region Methods
        //region --- getFinalFineSigma
        public float getFinalFineSigma() {
            return finalFineSigma;
        }
        //endregion

        //region --- getVerticalBlurIndexInMicron
        public float getVerticalBlurIndexInMicron() {
            return verticalBlurIndexInMicron;
        }
        //endregion

        //region --- isFineSigmaQC
        public boolean isFineSigmaQC() {
            return fineSigmaQC;
        }
        //endregion

        //region --- ToString
        @Override
        public String toString() {
            return new StringBuilder()
                    .append("CPSIndicator{")
                    .append("finalFineSigma=").append(finalFineSigma)
                    .append(", fineSigmaQC=").append(fineSigmaQC)
                    .append(", blurIndexInMicron=").append(blurIndexInMicron)
                    .append(", verticalBlurIndexInMicron=").append(verticalBlurIndexInMicron)
                    .append('}').toString();
        }
        //endregion
        //endregion
    }
}
