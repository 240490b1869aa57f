package com.evvador.datas;

/**
 * One value of an option group being edited: its name and the price it adds.
 */
public class ProductOption {

    private String name;
    private double price;

    public ProductOption(String name, double price) {
        this.name = name;
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }
}
