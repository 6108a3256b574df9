package com.pelnevik.btt;

import android.graphics.Bitmap;

/**
 * A note posted to the site. id is the one the site gave it, 0 while it has none; type 8 is an
 * ad (Aviso). bitmap and filename are the picture sent with it, null when it has none.
 */
public class Nota {

    /**
     * MenuActivity.sendNota updates a nota whose id is above 0 and uploads any other.
     */
    private final int id;
    private final String title;
    private final String description;
    private final int type;
    private final int subtype;
    /**
     * Only bitmap decides whether a file is sent. filename is just the name sent with it, e.g.
     * "bici.jpg".
     */
    private final Bitmap bitmap;
    private final String filename;

    /**
     * All fields are final, so an edit means a new Nota carrying the same id.
     */
    public Nota(int id, String title, String description, int type, int subtype, Bitmap bitmap, String filename) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.type = type;
        this.subtype = subtype;
        this.bitmap = bitmap;
        this.filename = filename;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public int getSubtype() {
        return subtype;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getFilename() {
        return filename;
    }
}
