package com.evvador.datas;

import android.graphics.Bitmap;

import com.evvador.tools.Tools;

import java.io.Serializable;

/**
 * Product-like item whose price is stored in points. super.clone() is shallow, so a clone shares
 * tvaCode and bitmap with the original.
 */
public class Orderable implements Cloneable, Serializable {

    public static final String TAG = "Orderable";
    public static int NO_DECIMALS = 0;
    public static String NO_IMAGE = "";
    public static int STOCK_DISABLED = -99999;
    private long id, rubric, category;
    private String name;
    private String description;
    private String shortName;
    private String externalID;
    private String hexadecimal;
    private int decimals;
    protected int type;
    private VATGroup tvaCode;
    private double priceInPoints;
    private String image = NO_IMAGE;
    private boolean favorite, freePrice, excluded;
    public transient Bitmap bitmap = null;
    private int prestationQuantity, prestationDisplay, minimumStock;
    private long accountId;

    public Orderable(long id, String name, String shortName) {
        // Fills everything else with fixed values: rubric -99, no VAT group (getTvaCode returns
        // null), price 0, no decimals, empty image, hexadecimal and external id, and type 0.
        this(id, -99, name, shortName, null, 0, "", 0, false, false, "",0, "", 0);
    }

    public Orderable(long id, long rubric, String name, String shortName, VATGroup tvaCode, double price, String image, int decimals,
                     boolean freePrice, boolean excluded, String hexadecimal,int minimumStock
    ,String externalID, int type) {
        this.id = id;
        this.rubric = rubric;
        this.tvaCode = tvaCode;
        // Passes through Tools.round(..., 2), the same call setPrice and setPriceInEuros use, so
        // every path stores prices at the same precision.
        this.priceInPoints = Tools.round(price, 2);
        this.name = name;
        this.minimumStock = minimumStock;
        this.externalID = externalID;
        this.shortName = shortName;
        this.description = "";
        this.decimals = decimals;
        this.type = type;
        this.favorite = false;
        this.excluded = excluded;
        this.freePrice = freePrice;
        this.image = image;
        this.hexadecimal = hexadecimal;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public long getCategory() {
        return category;
    }

    public void setCategory(long category) {
        this.category = category;
    }

    public int getType() {
        return type;
    }

    public String getExternalID() {
        return externalID;
    }

    /**
     * Returns the part after the colon only when externalID has exactly two parts and the first
     * one is "leni" in any case. "LENI:42" gives "42". "leni:4:2" gives null. "leni:" also gives
     * null, because split drops the trailing empty part and leaves one element.
     */
    public String getLeniID() {
        if (externalID != null && !externalID.isEmpty()
        ) {
            String[] spl = externalID.split(":");
            if (spl.length == 2
                    && spl[0].toLowerCase().equals("leni")
            ){
                return spl[1];
            }
        }
        return null;
    }

    public int getMinimumStock() {
        return minimumStock;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getPrestationQuantity() {
        return prestationQuantity;
    }

    public void setPrestationQuantity(int prestationQuantity) {
        this.prestationQuantity = prestationQuantity;
    }

    public int getPrestationDisplay() {
        return prestationDisplay;
    }

    public void setPrestationDisplay(int prestationDisplay) {
        this.prestationDisplay = prestationDisplay;
    }

    public String getHexadecimal() {
        return hexadecimal;
    }

    public void setHexadecimal(String hexadecimal) {
        this.hexadecimal = hexadecimal;
    }

    /**
     * Gets the number of decimals
     * @return Number of decimals available to this product
     */
    public int getDecimals() {
        return decimals;
    }

    /**
     * Check if the product proposes to user to set it's own price en order
     * @return True to allow the user to set the price
     */
    public boolean isFreePrice() {
        return freePrice;
    }

    /**
     * Give the uri to image of product
     * @return Uri
     */
    public String getImage() {
        return image;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * Gets the base name of product
     * @return Base name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the product identifier
     * @return Product id
     */
    public long getId() {
        return id;
    }

    /**
     * Gets the rubric identifier linked with current product
     * @return Rubric id
     */
    public long getRubric() {
        return rubric;
    }

    /**
     * Gets VAT apply's on product
     * @return TVA data class
     */
    public VATGroup getTvaCode() {
        return tvaCode;
    }

    /**
     * Gets the product price in points.
     * For know the real price, use {@link #getPriceInEuros(float)}
     * @see #setPriceInEuros(double, float)
     * @return price in points
     */
    public double getPriceInPoints() {
        return priceInPoints;
    }

    /**
     * Converts points to money at the given rate. For example, 150 points at 0.02 gives 3.0.
     */
    public double getPriceInEuros(float pointValue) {
        return Tools.round(priceInPoints * pointValue, 2);
    }

    /**
     * Takes a value already in points; no conversion is done here.
     */
    public void setPrice(double price) {
        this.priceInPoints = Tools.round(price, 2);
    }

    /**
     * Inverse of getPriceInEuros: 3.00 at 0.02 stores 150 points. Division by a zero pointValue is
     * floating-point, so it stores Infinity or NaN instead of throwing.
     */
    public void setPriceInEuros(double price, float pointValue) {
        this.priceInPoints = Tools.round(price/pointValue, 2);
    }

    @Override
    public Orderable clone() throws CloneNotSupportedException {
        Orderable clone = (Orderable) super.clone();
        return clone;
    }
}
