package app.model;

/**
 * Object class to hold transaction details
 */
public class TransactionRecord {

    /**
     * Amount and currency are separate string fields, and nothing here converts either to a
     * number.
     */
    String id, date, categoryId, categoryName, amount, type, currency, icon, color, notes;

    public TransactionRecord(){

    }

    /**
     * The macc argument is taken but never stored.
     */
    public TransactionRecord(String id, String date, String categoryId, String categoryName, String amount, String type, String currency, String icon, String macc, String color, String notes) {
        this.id = id;
        this.date = date;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.amount = amount;
        this.type = type;
        this.currency = currency;
        this.icon = icon;
        this.color = color;
        this.notes = notes;
    }

    public String getType(){
        return this.type;
    }

    public String getIcon(){
        return this.icon;
    }

    public String getCurrency(){
        return this.currency;
    }

    public String getDate(){
        return this.date;
    }

    public String getNotes(){
        return this.notes;
    }

    public String getId(){
        return this.id;
    }

    public String getCategoryId(){
        return this.categoryId;
    }

    public String getAmount(){
        return this.amount;
    }

    public String getCategoryName(){
        return this.categoryName;
    }

    public String getColor(){
        return this.color;
    }
}
