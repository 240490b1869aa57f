/*
 * Holds a connected client's device type and version, plus a string resource id used as its
 * display label.
 */
package com.evvador.multipos;

import com.evvador.R;

public class DeviceMultipos {

    public String type, version;
    public int name;

    public DeviceMultipos(String type, String version){
        this.type = type;
        this.version = version;

        name = R.string.error;
        if(type.equals("display"))
            name = R.string.customer_display;
    }

}
