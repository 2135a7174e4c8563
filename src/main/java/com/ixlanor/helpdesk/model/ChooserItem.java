/*
 * Pairs a label with an icon resource. toString returns the label, so a plain adapter shows it as
 * the row text.
 */
package com.ixlanor.helpdesk.model;

/**
 * One entry of the media chooser: its text and icon.
 */
public class ChooserItem {

    private final String text;
    public final int icon;

    public ChooserItem(String text, int icon) {
        this.text = text;
        this.icon = icon;
    }

    @Override
    public String toString() {
        return text;
    }
}
