package com.mirino.filemanager.sidebar;

import android.graphics.drawable.Drawable;

/**
 * One side bar entry. The id is what MainActivity.changeFragmentById receives when it is picked.
 */
public class Option {

    private final int id;
    private final String label;
    private final Drawable icon;

    public Option(int id, String label, Drawable icon) {
        this.id = id;
        this.label = label;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }
}
