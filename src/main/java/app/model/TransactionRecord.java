package app.model;

/**
 * Object class to hold transaction details
 */
public class TransactionRecord {

    /**
     * The amount is a string field, and nothing here converts it to a number.
     */
    String id, date, month, payType, note, amount, categoryName, icon, type, fullDate;

    public TransactionRecord(){

    }

    /**
     * The categoryId argument is taken but never stored.
     */
    public TransactionRecord(String id, String date, String month, String payType, String note, String amount, String categoryName, String icon, String categoryId, String type, String fullDate) {
        this.id = id;
        this.date = date;
        this.month = month;
        this.payType = payType;
        this.note = note;
        this.amount = amount;
        this.categoryName = categoryName;
        this.icon = icon;
        this.type = type;
        this.fullDate = fullDate;
    }

    public String getAmount(){
        return this.amount;
    }

    public String getIcon(){
        return this.icon;
    }

    public String getCategoryName(){
        return this.categoryName;
    }

    public String getDate(){
        return this.date;
    }

    public String getFullDate(){
        return this.fullDate;
    }

    public String getId(){
        return this.id;
    }

    public String getMonth(){
        return this.month;
    }

    public String getNote(){
        return this.note;
    }

    public String getPayType(){
        return this.payType;
    }

    public String getType(){
        return this.type;
    }
}
