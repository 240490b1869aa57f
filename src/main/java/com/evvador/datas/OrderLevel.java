package com.evvador.datas;

import android.graphics.Color;

/**
 * Order state (order_levels) with its name and colour as "#RRGGBB" text.
 */
public class OrderLevel {

    private long id;
    private String name;
    private String color;

    public OrderLevel(long id, String name, String color) {
        this.id = id;
        this.name = name;
        this.color = color;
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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getColorInt() {
        return Color.parseColor(color);
    }

    /**
     * Label shown by the spinners.
     */
    @Override
    public String toString() {
        return name;
    }
}
