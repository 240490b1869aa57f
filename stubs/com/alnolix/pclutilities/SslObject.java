// Stand-in for the Ingenico PCL SDK's SslObject: the PKCS12 key store asset and its password that
// the TLS bridge serves with.
package com.alnolix.pclutilities;

public class SslObject {

    private final String filename;
    private final String password;

    public SslObject(String filename, String password) {
        this.filename = filename;
        this.password = password;
    }

    public String getFilename() {
        return filename;
    }

    public String getPassword() {
        return password;
    }
}
