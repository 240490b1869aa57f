/*
 * Keeps a static list of distributors, each defined only by a color resource id, and a static
 * current selection that nothing here assigns. init appends two entries without clearing the list,
 * so each extra call adds them again.
 */
package com.evvador.datas;

import com.evvador.R;

import java.util.ArrayList;

/**
 * Modèle DistributorManager
 */
public class DistributorManager {

    public static ArrayList<Distributor> list = new ArrayList<>();

    public static Distributor current;

    public static void init(){
        list.add(new Distributor(R.color.light_grey));
        list.add(new Distributor(R.color.black));
    }

    public static class Distributor {

        public int mainColor;

        public Distributor(int mainColor){
            this.mainColor = mainColor;
        }

    }

}
