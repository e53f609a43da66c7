package app.model;

/**
 * Object class to hold transaction details
 */
public class TransactionItem {

    /**
     * No recurrence type or pay type field is kept.
     */
    String id, date, notes, amount, category, type;

    /**
     * The recurrentType and payType arguments are accepted but dropped.
     */
    public TransactionItem(String id, String recurrentType, String date, String payType, String notes, String amount, String category, String type) {
        this.id = id;
        this.date = date;
        this.notes = notes;
        this.amount = amount;
        this.category = category;
        this.type = type;
    }

    public String getAmount(){
        return this.amount;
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
