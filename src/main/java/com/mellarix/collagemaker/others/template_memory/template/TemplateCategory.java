/*
 * Lists the template tabs with display names and numeric ids. getCategoryForId converts a stored
 * id back and returns NEW for any id outside 0 to 3.
 */
package com.mellarix.collagemaker.others.template_memory.template;

public enum TemplateCategory {
    NEW("New", 0), PREMIUM("Premium", 1), FAV("Favourite", 2), USED("Used", 3);
    private final String name;
    private final int id;

    TemplateCategory(String name, int id) {
        this.name = name;
        this.id = id;
    }

    /**
     * Returns the display label rather than name(); for example, FAV gives Favourite.
     */
    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public static TemplateCategory getCategoryForId(int id) {
        for (int i = 0; i < TemplateCategory.values().length; i++) {
            if (TemplateCategory.values()[i].id == id) {
                return TemplateCategory.values()[i];
            }
        }
        return NEW;
    }
}
