/*
 * Holds one drawer row's title and icon, fixed at construction, plus optional content and badge
 * text.
 */
package com.ixlanor.helpdesk.model;

/**
 * One drawer row: a title and icon, the header's content line, and a badge text.
 */
public class NavigationDrawerItem {

    private final String title;
    private final int icon;
    /**
     * Null unless the three-argument constructor was used.
     */
    private String content;
    /**
     * Null until setExtraInfo is called; it is the only field that can change after construction.
     */
    private String extraInfo;

    public NavigationDrawerItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public NavigationDrawerItem(String title, int icon, String content) {
        this(title, icon);
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public String getContent() {
        return content;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }
}
