// Stand-in for the AEVI print API's Alignment of a text row.
package com.telbelia.print.model;

public enum Alignment {
    LEFT,
    CENTER,
    RIGHT
}
