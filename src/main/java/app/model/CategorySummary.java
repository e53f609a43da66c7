package app.model;

/**
 * Object class to hold category details and total amount
 */
public class CategorySummary {

    /**
     * Income and expense are kept as separate totals, so net balance is left to the caller.
     */
    String name, color;
    double income, expense;

    public CategorySummary(String name, String color, double income, double expense) {
        this.name = name;
        this.color = color;
        this.income = income;
        this.expense = expense;
    }

    public double getExpense(){
        return this.expense;
    }

    public String getName(){
        return this.name;
    }

    public double getIncome(){
        return this.income;
    }

    public String getColor(){
        return this.color;
    }
}
