/*
 * Holds a private id and name, with no constructor or methods.
 */
package com.evvador.datas;

public class Licence {

    private long id;
    private String name;
}
