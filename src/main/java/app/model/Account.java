package app.model;

/**
 * Object class to hold account details
 */
public class Account {

    /**
     * The id is held as a string; the drawer's two action rows use "-1".
     */
    String id, name;

    public Account(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId(){
        return this.id;
    }

    public String getName(){
        return this.name;
    }
}
