package com.evvador.datas;

/**
 * A tile of a grid menu: the id the screen switches on, its title and its image resource.
 */
public class MyDatas {

    private int id;
    private String title;
    private int img;

    public MyDatas(int id, String title, int img) {
        this.id = id;
        this.title = title;
        this.img = img;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getImg() {
        return img;
    }
}
