package com.evvador.datas;

import java.util.ArrayList;

/**
 * Product category (product_category): a formula section or an option group, with the most
 * entries a customer may pick and whether one pick is compulsory. Formula sections hold their
 * products, option groups the values being edited.
 */
public class Category {

    private long id;
    private String name;
    private int quantity;
    private boolean compulsory;
    private ArrayList<FormulaProduct> products = new ArrayList<>();
    private ArrayList<ProductOption> options = new ArrayList<>();

    public Category(long id, String name, int quantity, boolean compulsory) {
        this.id = id;
        this.name = name;
        this.quantity = quantity;
        this.compulsory = compulsory;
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

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public boolean isCompulsory() {
        return compulsory;
    }

    public ArrayList<FormulaProduct> getProducts() {
        return products;
    }

    public void setProducts(ArrayList<FormulaProduct> products) {
        this.products = products;
    }

    public ArrayList<ProductOption> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<ProductOption> options) {
        this.options = options;
    }

    /**
     * Label shown by the list adapters.
     */
    @Override
    public String toString() {
        return name;
    }
}
