/*
 * Holds a category's icon name, display name and id as strings, set once in the constructor and
 * read through getters.
 */
package app.model;

/**
 * Object class to hold category details
 */
public class CategoryItem {

    String icon, name, id;

    public CategoryItem(String icon, String name, String id) {
        this.icon = icon;
        this.name = name;
        this.id = id;
    }

    public String getId(){
        return this.id;
    }

    public String getName(){
        return this.name;
    }

    public String getIcon(){
        return this.icon;
    }
}
