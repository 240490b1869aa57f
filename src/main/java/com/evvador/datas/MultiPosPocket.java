package com.evvador.datas;

/**
 * A pocket device that registers with the MultiPOS server, with the uuid given to it.
 */
public class MultiPosPocket {

    private String manufacturer;
    private String model;
    private String serial;
    private String uuid;

    public MultiPosPocket(String manufacturer, String model, String serial, String uuid) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.serial = serial;
        this.uuid = uuid;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getSerial() {
        return serial;
    }

    public String getUuid() {
        return uuid;
    }
}
