/*
 * Sixteen hex color strings indexed by position; "#2980b9" appears twice, at indexes 9 and 13.
 */
package com.evvador.datas;

public class DataColor {

    public final static String[] LIST = {
      "#f39c12",
      "#53a7e0",
      "#2ecc71",
      "#e74c3c",
      "#1abc9c",
      "#D696FF",
      "#DBBE7A",
      "#c0392b",
      "#BDC3C7",
      "#2980b9",
      "#27ae60",
      "#e67e22",
      "#34495e",
      "#2980b9",
      "#16a085",
      "#d35400",
    };

}
