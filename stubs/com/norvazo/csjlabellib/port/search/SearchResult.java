// Stand-in for the Citizen CSJ label library's SearchResult (not served by any registry).
package com.norvazo.csjlabellib.port.search;

public class SearchResult {
    public String ipAddress = "";
    public String address = "";
    public String deviceName = "";
}
