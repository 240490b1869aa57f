// Stand-in for the Citizen CSJ label library's LabelSettings (not served by any registry).
// Keeps the label settings (-1 = the printer's own default) and the status flags that
// CitizenLabelPrinter.printerCheck decodes; getPrintSettings hands the settings that were set on
// as plain text records ("SET|name|value"), not the printer's own command language.
package com.norvazo.csjlabellib.command;

import java.nio.charset.Charset;

public class LabelSettings {
    private static final String[] NAMES = {
            "FeedSpeed", "PrintSpeed", "SlewSpeed", "BackupSpeed", "FormatAttribute",
            "MeasurementUnit", "VerticalMagnification", "HorizontalMagnification", "PrintDarkness",
            "DoubleHeat", "VerticalOffset", "HorizontalOffset", "MediaHandling", "StartOffset",
            "StopOffset", "LabelSensor", "PrintMethod", "SensorLocation", "ContinuousMediaLength"};
    private final int[] values = new int[NAMES.length];

    private int batchProcessing;
    private int commandInterpreterInAction;
    private int paperError;
    private int ribbonEnd;
    private int printing;
    private int pause;
    private int waitingForPeeling;

    public LabelSettings() {
        java.util.Arrays.fill(values, -1);
    }

    private int set(int index, int value) {
        if (value < 0) {
            return 1101;
        }
        values[index] = value;
        return 0;
    }

    public int getFeedSpeed() { return values[0]; }
    public int getPrintSpeed() { return values[1]; }
    public int getSlewSpeed() { return values[2]; }
    public int getBackupSpeed() { return values[3]; }
    public int getFormatAttribute() { return values[4]; }
    public int getMeasurementUnit() { return values[5]; }
    public int getVerticalMagnification() { return values[6]; }
    public int getHorizontalMagnification() { return values[7]; }
    public int getPrintDarkness() { return values[8]; }
    public int getDoubleHeat() { return values[9]; }
    public int getVerticalOffset() { return values[10]; }
    public int getHorizontalOffset() { return values[11]; }
    public int getMediaHandling() { return values[12]; }
    public int getStartOffset() { return values[13]; }
    public int getStopOffset() { return values[14]; }
    public int getLabelSensor() { return values[15]; }
    public int getPrintMethod() { return values[16]; }
    public int getSensorLocation() { return values[17]; }
    public int getContinuousMediaLength() { return values[18]; }

    public int setFeedSpeed(int v) { return set(0, v); }
    public int setPrintSpeed(int v) { return set(1, v); }
    public int setSlewSpeed(int v) { return set(2, v); }
    public int setBackupSpeed(int v) { return set(3, v); }
    public int setFormatAttribute(int v) { return set(4, v); }
    public int setMeasurementUnit(int v) { return set(5, v); }
    public int setVerticalMagnification(int v) { return set(6, v); }
    public int setHorizontalMagnification(int v) { return set(7, v); }
    public int setPrintDarkness(int v) { return set(8, v); }
    public int setDoubleHeat(int v) { return set(9, v); }
    public int setVerticalOffset(int v) { return set(10, v); }
    public int setHorizontalOffset(int v) { return set(11, v); }
    public int setMediaHandling(int v) { return set(12, v); }
    public int setStartOffset(int v) { return set(13, v); }
    public int setStopOffset(int v) { return set(14, v); }
    public int setLabelSensor(int v) { return set(15, v); }
    public int setPrintMethod(int v) { return set(16, v); }
    public int setSensorLocation(int v) { return set(17, v); }
    public int setContinuousMediaLength(int v) { return set(18, v); }

    public int getBatchProcessing() { return batchProcessing; }
    public int getCommandInterpreterInAction() { return commandInterpreterInAction; }
    public int getPaperError() { return paperError; }
    public int getRibbonEnd() { return ribbonEnd; }
    public int getPrinting() { return printing; }
    public int getPause() { return pause; }
    public int getWaitingForPeeling() { return waitingForPeeling; }

    public void setBatchProcessing(int v) { batchProcessing = v; }
    public void setCommandInterpreterInAction(int v) { commandInterpreterInAction = v; }
    public void setPaperError(int v) { paperError = v; }
    public void setRibbonEnd(int v) { ribbonEnd = v; }
    public void setPrinting(int v) { printing = v; }
    public void setPause(int v) { pause = v; }
    public void setWaitingForPeeling(int v) { waitingForPeeling = v; }

    public byte[] getOpenScript() {
        return new byte[0];
    }

    public byte[] getPrintSettings() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < NAMES.length; i++) {
            if (values[i] >= 0) {
                sb.append("SET|").append(NAMES[i]).append('|').append(values[i]).append("\r\n");
            }
        }
        return sb.toString().getBytes(Charset.forName("US-ASCII"));
    }

    /** Variable fields are not kept by this stand-in. */
    public byte[] getVarFieldSettings() {
        return new byte[0];
    }

    public byte[] getOptionalSettings() {
        return new byte[0];
    }
}
