package com.ixreno.forerider.helper;

/**
 * The title bar of the settings screens.
 */
public interface ICustomTitleManager {

    /** Sets the text of the back item on the left of the title bar. */
    void setLeftMenu(String menuText);

    /** Called when the back item is tapped. */
    void onLeftMenuClick();
}
