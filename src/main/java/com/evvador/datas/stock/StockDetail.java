/*
 * Holds one line of a stock model: a product id, a rubric id and a float quantity. It has only a
 * constructor and plain getters and setters. StockModel sends only the quantity and the product id
 * of each line to the server.
 */
package com.evvador.datas.stock;

public class StockDetail {

    private long idProduct;
    private long idRubric;
    private float quantity;

    public StockDetail(long idProduct, long idRubric, float quantity) {
        this.idProduct = idProduct;
        this.idRubric = idRubric;
        this.quantity = quantity;
    }

    public long getIdProduct() {
        return idProduct;
    }

    public void setIdProduct(long idProduct) {
        this.idProduct = idProduct;
    }

    public long getIdRubric() {
        return idRubric;
    }

    public void setIdRubric(long idRubric) {
        this.idRubric = idRubric;
    }

    public float getQuantity() {
        return quantity;
    }

    public void setQuantity(float quantity) {
        this.quantity = quantity;
    }
}
