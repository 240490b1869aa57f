// Stand-in for the Citizen label SDK's CitizenPrinterInfo (not served by any registry):
// one search hit, as CitizenLabelPrinter.searchCitizenPrinter fills it.
package com.norvazo.sdk.labelprint;

public class CitizenPrinterInfo {
    public String ipAddress;
    public String macAddress;
    public String bdAddress;
    public String deviceName;
}
