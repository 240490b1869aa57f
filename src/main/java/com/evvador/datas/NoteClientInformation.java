/*
 * Holds one client's identity, postal address, company registration codes and signature for a
 * note, as a serializable value. The constructor fills these fields and the flag once, no method
 * in the class changes them afterwards, and the getters only read them back.
 */
package com.evvador.datas;

import java.io.Serializable;

public class NoteClientInformation implements Serializable {
    /**
     * Both ids are stored exactly as passed, with no check on sign or range.
     */
    private long id, idClient;
    /**
     * Every string is stored as given, so any of them may be null, and toString then prints the
     * text null for it.
     */
    private String society, fullName, address, postal, city, country, siret, naf, tva, signature;
    private float totalCredit;
    private float totalAccount;
    private boolean firstSignature;

    /**
     * The firstSignature argument is stored in the firstSignature field.
     */
    public NoteClientInformation(long id,
                                 long idClient,
                                 String society,
                                 String fullName,
                                 String address,
                                 String postal,
                                 String city,
                                 String country,
                                 String siret,
                                 String naf,
                                 String tva,
                                 String signature,
                                 boolean firstSignature) {
        // Each argument is copied straight into its field with no trimming or validation, so the
        // getters return exactly what the caller supplied.
        this.id = id;
        this.idClient = idClient;
        this.society = society;
        this.fullName = fullName;
        this.address = address;
        this.postal = postal;
        this.city = city;
        this.country = country;
        this.siret = siret;
        this.naf = naf;
        this.tva = tva;
        this.signature = signature;
        this.firstSignature = firstSignature;
    }

    public boolean isFirstSignature() {
        return firstSignature;
    }

    public long getId() {
        return id;
    }

    public long getIdClient() {
        return idClient;
    }

    public String getSociety() {
        return society;
    }

    public String getFullName() {
        return fullName;
    }

    public String getAddress() {
        return address;
    }

    public String getPostal() {
        return postal;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getSiret() {
        return siret;
    }

    public String getNaf() {
        return naf;
    }

    public String getTva() {
        return tva;
    }

    public String getSignature() {
        return signature;
    }

    public float getTotalCredit() {
        return totalCredit;
    }

    public float getTotalAccount() {
        return totalAccount;
    }

    @Override
    public String toString() {
        // Builds a readable dump of the ids and the string fields by plain concatenation, quoting
        // each string. The two float totals and the signature flag are not part of the text.
        return "NoteClientInformation{" +
                ", id=" + id +
                ", idClient=" + idClient +
                ", society='" + society + '\'' +
                ", fullName='" + fullName + '\'' +
                ", address='" + address + '\'' +
                ", postal='" + postal + '\'' +
                ", city='" + city + '\'' +
                ", country='" + country + '\'' +
                ", siret='" + siret + '\'' +
                ", naf='" + naf + '\'' +
                ", tva='" + tva + '\'' +
                ", signature='" + signature + '\'' +
                '}';
    }
}
