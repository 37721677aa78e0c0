/*
 * Holds one group row of the program list: its title, its child rows and two flags that
 * ProgramDayActivity's click handler and adapter use to choose between an animated and a static
 * redraw.
 */
package ir.lorrevik.rahtan;

import java.util.ArrayList;

public class ProgramListItem {
    private String title;
    private boolean isFood = false;
    private ArrayList<ProgramListItemChild> children;
    /**
     * Set by the group click handler and compared with the list's own expanded state to detect a
     * collapse under way.
     */
    private boolean isExpanded = false;
    /**
     * Stays true only until the next group draw, which resets it.
     */
    private boolean bDoAnimation = false;
    public String index = "";

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public ArrayList<ProgramListItemChild> getChildren() {
        return children;
    }
    public void setChildren(ArrayList<ProgramListItemChild> children) {
        this.children = children;
    }

    public void setExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
    }

    public boolean isExpanded() {
        return this.isExpanded;
    }

    public void setDoAnimation(boolean doAnimation) {
        this.bDoAnimation = doAnimation;
    }

    public boolean getDoAnimation() {
        return this.bDoAnimation;
    }

    public boolean isFood() {
        return isFood;
    }

    public void setFood(boolean isFood) {
        this.isFood = isFood;
    }
}
