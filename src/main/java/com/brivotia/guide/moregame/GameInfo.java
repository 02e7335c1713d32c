/*
 * Holds one game entry as filled in by GameListParser and read by MoreGameActivity.loadGameList,
 * which turns each entry into a map for the grid. The string fields start empty rather than null.
 * The constructor overrides the field's 0 so that `id` reads -1 until `setId` runs. Only `newFlag`
 * is checked against a value elsewhere: the grid shows a badge when it equals "1".
 */
package com.brivotia.guide.moregame;

public class GameInfo {

    /**
     * Has a setter but no getter here, so the parsed id is stored and never read back in this
     * code.
     */
    private int id = 0;
    private String iconName = "";
    private String packageName = "";
    private String info = "";
    private String title = "";
    /**
     * Kept as raw text; the adapter compares it exactly against "1", so "true" or " 1" shows no
     * badge.
     */
    private String newFlag = "";

    public GameInfo() {
        this.id = -1;
    }

    /**
     * @return the iconName
     */
    public String getIconName() {
        return iconName;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @param iconName the iconName to set
     */
    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    /**
     * @return the packageName
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * @param packageName the packageName to set
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * @return the info
     */
    public String getInfo() {
        return info;
    }

    /**
     * @param info the info to set
     */
    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the NewFlag
     */
    public String getNewFlag() {
        return newFlag;
    }

    /**
     * @param newFlag the new Flag to set
     */
    public void setNewFlag(String newFlag) {
        this.newFlag = newFlag;
    }
}
