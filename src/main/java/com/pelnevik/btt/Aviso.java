package com.pelnevik.btt;

/**
 * An ad: a Nota of type 8 with a price and whether the item is new.
 */
public class Aviso extends Nota {

    public static final int TYPE = 8;

    private final int price;
    private final boolean nuevo;

    public Aviso(String title, String description, int subtype, int price, boolean nuevo) {
        // An id of 0 makes sendNota upload the ad rather than update it. The ad never carries a
        // picture.
        super(0, title, description, TYPE, subtype, null, null);
        this.price = price;
        this.nuevo = nuevo;
    }

    public int getPrice() {
        return price;
    }

    public boolean getNuevo() {
        return nuevo;
    }
}
