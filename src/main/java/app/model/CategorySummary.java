package app.model;

/**
 * Object class to hold an account's id and name with its total amounts
 */
public class CategorySummary {

    /**
     * Income and expense are kept as separate totals, so net balance is left to the caller.
     */
    String id, name;
    double income, expense;

    public CategorySummary(String id, String name, double income, double expense) {
        this.id = id;
        this.name = name;
        this.income = income;
        this.expense = expense;
    }

    public double getExpense(){
        return this.expense;
    }

    public String getId(){
        return this.id;
    }

    public double getIncome(){
        return this.income;
    }

    public String getName(){
        return this.name;
    }
}
