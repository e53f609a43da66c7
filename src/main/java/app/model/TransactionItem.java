package app.model;

/**
 * Object class to hold transaction details
 */
public class TransactionItem {

    /**
     * No amount field is kept; the currency field is what callers read as the amount.
     */
    String id, date, notes, currency, category, type;

    /**
     * The amount and time arguments are accepted but dropped, so getCurrency is the only value
     * that carries money.
     */
    public TransactionItem(String id, String amount, String date, String time, String notes, String currency, String category, String type) {
        this.id = id;
        this.date = date;
        this.notes = notes;
        this.currency = currency;
        this.category = category;
        this.type = type;
    }

    public String getCurrency(){
        return this.currency;
    }

    public String getCategory(){
        return this.category;
    }

    public String getId(){
        return this.id;
    }

    public String getDate(){
        return this.date;
    }

    public String getNotes(){
        return this.notes;
    }

    public String getType(){
        return this.type;
    }
}
