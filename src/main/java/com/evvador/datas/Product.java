/*
 * Holds a sellable product: names, rubric, prices per sale method, barcodes, categories, stock
 * threshold, image and flags. It is built from explicit values or from a JSON item. The JSON path
 * always starts with an empty price list, which must be filled through setPrices or getPrices. The
 * VAT group is taken from the first price, and clone copies each Price so that prices can be
 * edited on a copy without touching the original.
 */
package com.evvador.datas;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Cloneable {

    public static String TAG = "Product";

    /**
     * Named values for the type field, which the JSON constructor reads from product_type.
     */
    public static final int STANDARD_PRODUCT = 0;

    public static final int OPTIONS_PRODUCT = 1;

    public static final int FORMULA_PRODUCT = 2;

    public static final int PRESTATION_DISPLAY_SQUARE = 1;
    public static final int PRESTATION_DISPLAY_ROW = 2;


    protected int type;
    protected long id, rubric, category;
    protected String name, shortName, description, orderName, image, urlPath;
    protected String externalID;
    protected boolean favorite, archived, freePrice;
    protected ArrayList<Price> prices;
    /**
     * Public, and clone does not copy it, so a clone shares the same Bitmap object.
     */
    public Bitmap bitmap = null;
    protected int prestationQuantity, prestationDisplay, minimumStock;
    protected ArrayList<String> barcodes;
    protected long accountId;

    /**
     * Kept apart from the single category id; it starts as an empty list, and clone shares it with
     * the original.
     */
    protected ArrayList<Category> categories;

    public Product(long id, String name, String shortName, String orderName,
                   long rubric, ArrayList<Price> prices,
                   boolean archived,
                   boolean favorite, boolean freePrice, String barcodesString, int prestationQuantity, int prestationDisplay, int minimumStock, String externalID, int type) {
        this.id = id;
        this.name = name;
        this.shortName = shortName;
        this.orderName = orderName;
        this.rubric = rubric;
        this.accountId = 0;
        this.prices = prices;
        this.image = "";
        this.description = "";
        this.urlPath = null;
        this.externalID = externalID;
        this.type = type;
        this.archived = archived;
        this.minimumStock = minimumStock;
        this.prestationQuantity = prestationQuantity;
        this.prestationDisplay = prestationDisplay;

        // StringUtils.split returns null for null input and skips empty tokens, so "123;;456"
        // gives two barcodes and a null string gives an empty list.
        String barcodes[] = StringUtils.split(barcodesString, ";");
        if (barcodes != null) this.barcodes = new ArrayList<>(Arrays.asList(barcodes));
        else this.barcodes = new ArrayList<>();

        this.favorite = favorite;
        this.freePrice = freePrice;
        this.categories = new ArrayList<>();
    }

    public void setCategory(long category) {
        this.category = category;
    }

    public long getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    /**
     * archive and free_price count as true only when equal to 1, favorite always starts false and
     * prices start empty. Every key except img_base64_medium is required, and a missing one throws
     * JSONException.
     */
    public Product(JSONObject item) throws JSONException {
        this(item.getLong("id"), item.getString("name"), item.getString("s_name"), item.getString("order_name"),
                item.getLong("rubric"), new ArrayList<Price>(),
                item.getInt("archive") == 1,
                false, item.getInt("free_price") == 1, item.getString("barcodeString"), item.getInt("prestation_quantity"),
                item.getInt("prestation_display"), item.getInt("minimum_stock"),item.getString("external_id"),
                item.getInt("product_type"));
        // Overwrites the zero set by the chained constructor.
        accountId = item.getInt("account_id");
        this.description = item.getString("description");

        // A failure reading the image is only logged, leaving image as the empty string set by the
        // main constructor.
        try {
            if (item.has("img_base64_medium"))
                setImage(item.getString("img_base64_medium"));
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
    }

    public int getType() {
        return type;
    }

    public String getOrderName() {
        return orderName;
    }

    public void setOrderName(String orderName) {
        this.orderName = orderName;
    }

    public void setMinimumStock(int minimumStock) {
        this.minimumStock = minimumStock;
    }

    public int getMinimumStock() {
        return minimumStock;
    }

    public String getExternalID() {
        return externalID;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getAccountId() {
        return accountId;
    }

    public int getPrestationQuantity() {
        return prestationQuantity;
    }

    public int getPrestationDisplay() {
        return prestationDisplay;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setRubric(long rubric) {
        this.rubric = rubric;
    }

    public long getRubric() {
        return rubric;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getShortName() {
        return shortName;
    }

    public boolean isFreePrice() {
        return freePrice;
    }

    public void setFreePrice(boolean freePrice) {
        this.freePrice = freePrice;
    }

    public void setBarcodes(ArrayList<String> barcodes) {
        this.barcodes = barcodes;
    }

    public ArrayList<String> getBarcodes() {
        return barcodes;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }

    public String getImage() {
        return image;
    }

    /**
     * Ignores null, so image stays non-null once construction has set it to an empty string.
     */
    public void setImage(String image) {
        if (image != null)
            this.image = image;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public boolean isArchived() {
        return archived;
    }

    /**
     * Integer form of archived, 1 or 0, matching the archive flag format read from JSON.
     */
    public int getArchived() {
        return archived ? 1 : 0;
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

    /**
     * Uses the first price's VAT group, or null when the list is empty; the list itself must not
     * be null, which setPrices allows.
     */
    public VATGroup getTvaCode() {
        return getPrices().isEmpty() ? null : getPrices().get(0).getTvaCode();
    }

    @Override
    public Product clone() throws CloneNotSupportedException {

        Product clone = (Product) super.clone();

        // Only prices are deep-copied; barcodes and categories remain the same list objects in the
        // clone and the original.
        ArrayList<Price> _prices = new ArrayList<>();
        for (Price price : prices) {
            _prices.add(price.clone());
        }
        clone.setPrices(_prices);


        return clone;
    }

    /**
     * Returns shortName, so string conversion of a product shows its short name, which may be
     * null.
     */
    @Override
    public String toString() {
        return shortName;
    }
}
