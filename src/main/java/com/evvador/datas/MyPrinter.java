/*
 * Describes a configured printer or device: its name, connection mode, address, paper width, baud
 * rate, model, type strings and rubric ids. It is built either from JSON keyed by the
 * DevicePrinter.DeviceFields names or from explicit values. getJSONObject writes it back under the
 * same keys, so its output can be passed to the JSON constructor again. Other code queries it
 * through isType, hasRubric, isBluetoothDevice and equals(MyPrinter).
 */
package com.evvador.datas;

import com.evvador.printing.DevicePrinter;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPrinter {

    public static final String TAG = "MyPrinter";

    /**
     * Used when the JSON has no readable baudrate field.
     */
    public static final int DEFAULT_BAUDRATE = 19200;

    public String name;
    public String connection;
    public String address;
    public int width;
    public ArrayList<String> types;
    public ArrayList<Long> rubrics;
    public int baudrate;
    public String model;

    /**
     * Parsing runs in three try blocks, so a missing baudrate or model falls back on its own
     * without touching the others. A failure in the third block resets name, connection, address
     * and width to defaults. Any types or rubrics already added before that failure are kept.
     */
    public MyPrinter(JSONObject json) {

        // Both lists are created before parsing, so they are never null even when the JSON is
        // incomplete.
        this.types = new ArrayList<>();
        this.rubrics = new ArrayList<>();

        try {
            this.baudrate = json.getInt(DevicePrinter.DeviceFields.baudrate.toString());
        } catch(JSONException e) {
            this.baudrate = DEFAULT_BAUDRATE;
        }

        try {
            this.model = json.getString(DevicePrinter.DeviceFields.model.toString());
        } catch(JSONException e) {
            this.model = "Default";
        }

        try {
            this.name = json.getString(DevicePrinter.DeviceFields.name.toString());
            this.connection = json.getString(DevicePrinter.DeviceFields.mode.toString());
            this.address = json.getString(DevicePrinter.DeviceFields.address.toString());
            this.width = json.getInt(DevicePrinter.DeviceFields.width.toString());

            JSONArray jsonTypes = json.getJSONArray(DevicePrinter.DeviceFields.types.toString());

            for(int l = 0; l < jsonTypes.length(); l++) {
                this.types.add(jsonTypes.getString(l));
            }

            JSONArray jsonRubrics = json.getJSONArray(DevicePrinter.DeviceFields.rubrics.toString());

            for(int m = 0; m < jsonRubrics.length(); m++) {
                this.rubrics.add(jsonRubrics.getLong(m));
            }
        } catch(Exception e) {
            AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, "Exception : " + e.getMessage());
            this.name = "";
            this.connection = DevicePrinter.ConnectionMode.WiFi_Ethernet.toString();
            this.address = "";
            this.width = 80;
        }
    }

    /**
     * The given lists are stored by reference, so later changes made by the caller show up here.
     * The model is left null, and putting a null value into a JSONObject removes that key, so
     * getJSONObject then leaves out the model.
     */
    public MyPrinter(String name, String connection, ArrayList<String> types, ArrayList<Long> rubrics, String address, int width, int baudrate) {
        this.connection = connection;
        this.address = address;
        this.types = types;
        this.rubrics = rubrics;
        this.width = width;
        this.name = name;
        this.baudrate = baudrate;
    }

    public boolean isBluetoothDevice() {
        // A Bluetooth connection counts as a Bluetooth device only when the types do not include
        // Ingenico.
        return this.connection.equals(DevicePrinter.ConnectionMode.Bluetooth.toString()) && !isType(DevicePrinter.DeviceType.Ingenico);
    }

    /**
     * Two printers are equal when both their address and their connection mode match. This
     * overloads equals(Object) rather than overriding it, so collection lookups such as contains
     * still use identity.
     */
    public boolean equals(MyPrinter printer) {
        return printer.address.equals(this.address) && printer.connection.equals(this.connection);
    }

    /**
     * Returns half the stored width, with the fraction dropped: 80 gives 40 and 75 gives 37.
     */
    public int getWidth() {
        return (int) (((double) width) / 2);
    }

    public boolean hasRubric(Long rubric) {
        return rubrics.contains(rubric);
    }

    public boolean isType(DevicePrinter.DeviceType type) {
        // Types are stored as strings, so the enum is compared through its toString value.
        return this.types.contains(type.toString());
    }

    public JSONObject getJSONObject() {

        JSONObject jsonPrinter = new JSONObject();

        try {

            JSONArray jsonTypes = new JSONArray();
            JSONArray jsonRubrics = new JSONArray();
            for (String type : types) {
                jsonTypes.put(type);
            }
            for (Long rubric : rubrics) {
                jsonRubrics.put(rubric);
            }

            jsonPrinter.put(DevicePrinter.DeviceFields.name.toString(), this.name);
            jsonPrinter.put(DevicePrinter.DeviceFields.mode.toString(), this.connection);
            jsonPrinter.put(DevicePrinter.DeviceFields.address.toString(), this.address);
            jsonPrinter.put(DevicePrinter.DeviceFields.baudrate.toString(), this.baudrate);
            jsonPrinter.put(DevicePrinter.DeviceFields.width.toString(), this.width);
            jsonPrinter.put(DevicePrinter.DeviceFields.model.toString(), this.model);
            jsonPrinter.put(DevicePrinter.DeviceFields.rubrics.toString(), jsonRubrics);
            jsonPrinter.put(DevicePrinter.DeviceFields.types.toString(), jsonTypes);
        } catch (JSONException e) {
            AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, "JSONException : " + e.getMessage());
        }

        return jsonPrinter;
    }

    @Override
    public String toString() {
        return name + " / " + connection + " : " + address;
    }
}
