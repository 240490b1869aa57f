/*
 * Models a ticket product with an id, full and short names, archive and free-price flags, image
 * and URL strings, and a list of Price entries. The first entry of that list supplies the ticket's
 * price value and VAT group. Every constructor funnels into the six-argument one, which always
 * sets image and urlPath to empty strings. clone copies the price list deeply, so changes to a
 * clone's prices leave the original's untouched.
 */
package com.evvador.datas;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Ticket implements Cloneable {

    public static final int TYPE = 3;

    protected long id;
    protected String name;
    protected String shortName;
    protected ArrayList<Price> prices;
    protected boolean archived;


    protected String image;
    protected String urlPath;
    protected boolean freePrice;

    public Ticket(long id, String name, String shortName, ArrayList<Price> prices, boolean archived, boolean freePrice) {
        this.id = id;
        this.name = name;
        this.shortName = shortName;
        // The list is kept by reference, so later addPrice calls also change the list the caller
        // passed in.
        this.prices = prices;
        this.image = "";
        this.urlPath = "";
        this.archived = archived;
        this.freePrice = freePrice;
    }

    public Ticket(String name, String shortName, ArrayList<Price> prices) {
        // A ticket created from names and prices gets id -99 and both flags false.
        this(-99L, name, shortName, prices, false, false);
    }

    public Ticket(long id, String name, String shortName, long code) {
        // Delegates to the five-argument constructor with a fresh, empty price list.
        this(id, name, shortName, code, new ArrayList<Price>());
    }

    public Ticket(JSONObject jsonObject) throws JSONException {
        // Prices start empty, and the short name comes from "s_name". Each flag is true only when
        // its value equals 1.
        this(jsonObject.getLong("id"),jsonObject.getString("name"),jsonObject.getString("s_name"),new ArrayList<Price>(), jsonObject.getInt("archive") == 1, jsonObject.getInt("free_price") == 1);
    }

    public Ticket(long id, String name, String shortName, long code, ArrayList<Price> prices) {
        this(id, name, shortName, prices,false, false);
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public boolean isFreePrice() {
        return freePrice;
    }

    public void setFreePrice(boolean freePrice) {
        this.freePrice = freePrice;
    }

    @Override
    public Ticket clone() throws CloneNotSupportedException {
        // super.clone is shallow and would share the prices list, so a new list of cloned Price
        // objects replaces it.
        Ticket clone = (Ticket) super.clone();

        ArrayList<Price> prices = new ArrayList<>();
        for(Price price : this.prices) {
            prices.add(price.clone());
        }

        clone.setPrices(prices);

        return clone;
    }

    public boolean isArchived() {
        return archived;
    }

    public int getArchived() {
        return archived?1:0;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public ArrayList<Price> getPrices() {
        return prices;
    }

    public void setPrices(ArrayList<Price> prices) {
        this.prices = prices;
    }

    public void addPrice(Price price) {
        prices.add(price);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    @Override
    public String toString() {
        return shortName;
    }

    public boolean isValid() {
        // Both names must be non-empty; a null name or short name throws NullPointerException.
        return (!name.isEmpty() && !shortName.isEmpty());
    }

    public float getPriceValue() {
        // Only the first price counts, and an empty list yields 0.
        return getPrices().isEmpty()?0:getPrices().get(0).getPrice();
    }

    public VATGroup getTvaCode() {
        // Returns null when there are no prices, so callers must check before using the result.
        return getPrices().isEmpty()?null:getPrices().get(0).getTvaCode();
    }
}
