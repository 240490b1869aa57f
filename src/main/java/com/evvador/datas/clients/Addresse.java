package com.evvador.datas.clients;

import java.io.Serializable;

/**
 * Delivery address of a client (client_addresses_v2). Serializable because a Note holds one as
 * its shipping address.
 */
public class Addresse implements Serializable {

    private long id;
    private long idClient;
    private String name;
    private String address;
    private String postal;
    private String city;
    private String country;
    private String comment;
    private boolean professionnal;

    public Addresse(long id, long idClient, String name, String address, String postal, String city,
                    String country, String comment, boolean professionnal) {
        this.id = id;
        this.idClient = idClient;
        this.name = name;
        this.address = address;
        this.postal = postal;
        this.city = city;
        this.country = country;
        this.comment = comment;
        this.professionnal = professionnal;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPostal() {
        return postal;
    }

    public void setPostal(String postal) {
        this.postal = postal;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isProfessionnal() {
        return professionnal;
    }

    public void setProfessionnal(boolean professionnal) {
        this.professionnal = professionnal;
    }

    /**
     * Label shown in the shipping address spinner.
     */
    @Override
    public String toString() {
        return name;
    }
}
