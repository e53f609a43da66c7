package app.model;

/**
 * Object class to hold a category with its income and expense totals
 */
public class CategoryTotal {

    /**
     * The totals are decimal strings, as the analytics code builds them.
     */
    String name, id, income, expense, icon;

    public CategoryTotal(String name, String id, String income, String expense, String icon) {
        this.name = name;
        this.id = id;
        this.income = income;
        this.expense = expense;
        this.icon = icon;
    }

    public String getName(){
        return this.name;
    }

    public String getIncome(){
        return this.income;
    }

    public String getExpense(){
        return this.expense;
    }

    public String getIcon(){
        return this.icon;
    }
}
