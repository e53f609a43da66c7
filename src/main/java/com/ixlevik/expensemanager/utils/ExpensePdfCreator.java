package com.ixlevik.expensemanager.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.model.TransactionRecord;
import c.h.b.h;
import c.h.b.h0;
import c.h.b.i0;
import c.h.b.j0;
import c.h.b.k;
import c.h.b.l;
import c.h.b.q;
import c.h.b.s;
import c.h.b.z0.l2;
import c.h.b.z0.p2;
import c.h.b.z0.t3;
import c.h.b.z0.x0;
import c.h.b.z0.y2;

import com.ixlevik.expensemanager.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * All state here is static and rebuilt by each generateReport call, so only one report can be
 * built at a time; the page event handler reads pageNumber, fonts and pdfWriter from these fields
 * while the document is written.
 */
public class ExpensePdfCreator implements DateFormats {
    private static c.h.b.p titleFont;
    private static c.h.b.p bodyFont;
    private static c.h.b.p footerFont;
    private static t3 pdfWriter;
    private static String currencySymbol = "";
    private static String fontPath;
    private static ArrayList<String> categoryNames = new ArrayList<>();
    private static ArrayList<String> categoryColors = new ArrayList<>();
    private static ArrayList<Float> incomeTotals = new ArrayList<>();
    private static ArrayList<Float> expenseTotals = new ArrayList<>();
    private static ArrayList<Float> categoryCounts = new ArrayList<>();
    private static int pageNumber = 1;
    private static c.h.b.e_2 primaryColor;
    private static c.h.b.e_2 whiteColor;
    private static c.h.b.e_2 incomeColor;
    private static c.h.b.e_2 expenseColor;

    private static void addDivider(p2 targetTable, String color) {

        c.h.b.e_2 myColor = new c.h.b.e_2(Color.parseColor(color));

        l2 spaceCell = new l2();
        spaceCell.G0(2);
        spaceCell.Q0(1);
        spaceCell.T(myColor);
        spaceCell.K0(20);
        spaceCell.L0(0);
        spaceCell.W(6);
        spaceCell.V(new c.h.b.e_2(Color.parseColor("#FFFFFF")));
        spaceCell.F0(5);
        targetTable.a(spaceCell);

    }

    private static void addSpacer(k document, float width) throws l {
        c.h.b.z0.i4.b_2 dottedLine = new c.h.b.z0.i4.b_2();
        dottedLine.i(width);
        h linebreak = new h(dottedLine);
        document.a(linebreak);
    }

    private static void addValueLine(String content, c.h.b.p font, k document, double amount) throws l {
        p2 sect = new p2(1);
        sect.C0(100);

        l2 sectLesson = new l2(new j0(content, font));
        sectLesson.G0(1);
        sectLesson.Q0(5);
        // The double is converted to float through its string form; 0 gives 0.0.
        sectLesson.W(Float.parseFloat("" + amount));
        sectLesson.V(c.h.b.e_2.c_4);
        sectLesson.F0(30f);

        sect.a(sectLesson);
        document.a(sect);
    }

    /**
     * Each category gets two thin divider cells, white and then the category colour, followed by
     * name, count, income and expense cells. Income and expense are drawn in their own colours.
     */
    private static void addCategoryBreakdown(k document, Context context) throws l {
        p2 categoryTable = new p2(6);
        categoryTable.C0(95);
        float[] columnWidths = {3f, 5f, 35f, 20f, 25f, 25f};
        categoryTable.D0(columnWidths);

        for (int i = 0; i < categoryNames.size(); i++) {
            addDivider(categoryTable, "#FFFFFF");
            addDivider(categoryTable, ExpenseUtils.getCategoryColor(categoryColors.get(i)));

            addCell(categoryTable, categoryNames.get(i), "", 20, 0, 0, false, c.h.b.e_2.c_4, bodyFont, 18);
            // Counts are floats, so "2.0" becomes "2" after the ".0" is removed. A count of
            // exactly 1 uses the singular word.
            if (categoryCounts.get(i) == 1) {
                addCell(categoryTable, String.valueOf(categoryCounts.get(i)).replace(".0", "") + " " + context.getString(R.string.transaction), "", 20, 0, 0, false, c.h.b.e_2.c_4, bodyFont, 18);
            } else {
                addCell(categoryTable, String.valueOf(categoryCounts.get(i)).replace(".0", "") + " " + context.getString(R.string.transactions), "", 20, 0, 0, false, c.h.b.e_2.c_4, bodyFont, 18);
            }

            // Copies bodyFont before changing its colour, so the shared body font keeps its grey.
            c.h.b.p subSubFont = new c.h.b.p(bodyFont);
            subSubFont.u(incomeColor);
            addCell(categoryTable, currencySymbol + ExpenseUtils.formatDecimal(incomeTotals.get(i)), "", 20, 0, 2, false, c.h.b.e_2.c_4, subSubFont, 18);
            c.h.b.p subSubFont1 = new c.h.b.p(bodyFont);
            subSubFont1.u(expenseColor);
            addCell(categoryTable, currencySymbol + ExpenseUtils.formatDecimal(expenseTotals.get(i)), "", 0, 20, 2, false, c.h.b.e_2.c_4, subSubFont1, 18);
        }

        categoryTable.u0(true);
        document.a(categoryTable);
    }

    /**
     * When text2 is not empty, it is added on a new line in a 9-point font taken from fontPath. An
     * empty text2 adds nothing.
     */
    private static void addCell(p2 sectionTable, String text1, String text2, float leftPadding, float rightPadding, int hAlign, boolean border, c.h.b.e_2 borderColor, c.h.b.p font, float hPadding) {

        j0 phrase1to3 = new j0(new h(text1, font));
        if (!text2.equals("")) {

            c.h.b.p subFont = q.b(fontPath, "Identity-H", true, 9);

            phrase1to3.add(new j0(new h("\n" + text2, subFont)));
        }

        l2 sectionCell = new l2(phrase1to3);
        if (border) {
            sectionCell.W(1f);
            sectionCell.V(borderColor);
            sectionCell.U(3);
        } else {
            sectionCell.W(0f);
        }

        sectionCell.G0(hAlign);
        sectionCell.Q0(5);
        sectionCell.K0(leftPadding);
        sectionCell.L0(rightPadding);
        sectionCell.F0(hPadding);

        sectionTable.a(sectionCell);
    }

    private static void addTransactionRow(p2 transactionTable, String noteText, String dateText, String categoryText, String amountText, String typeText, int horizontalPadding) {
        addCell(transactionTable, noteText, "", horizontalPadding, 0, 0, false, c.h.b.e_2.c_4, bodyFont, 30);
        addCell(transactionTable, dateText, "", horizontalPadding, 0, 0, false, c.h.b.e_2.c_4, bodyFont, 30);
        addCell(transactionTable, categoryText, "", horizontalPadding, 0, 0, false, c.h.b.e_2.c_4, bodyFont, 30);
        addCell(transactionTable, amountText, "", 0, 0, 0, false, c.h.b.e_2.c_4, bodyFont, 30);
        addCell(transactionTable, currencySymbol + ExpenseUtils.formatDecimal(Float.parseFloat(typeText)), "", 0, horizontalPadding, 2, false, c.h.b.e_2.c_4, bodyFont, 30);
    }

    /**
     * Only transactions whose getColor() equals colorCode are listed. If none match, a line such
     * as "0 income ..." is added after the empty table.
     */
    private static void addTransactionsSection(k document, String colorCode, ArrayList<TransactionRecord> transactions, Context context) throws l {
        p2 transactionTable = new p2(5);

        transactionTable.v().U(6);
        transactionTable.C0(95);

        int itemCount = 0;

        for (int i = 0; i < transactions.size(); i++) {
            if (transactions.get(i).getColor().equals(colorCode)) {
                // getCurrency() is passed as the date column and getAmount() as the amount column;
                // getType() goes through formatDecimal as the last column. These are the same
                // values used for grouping and totals above.
                addTransactionRow(transactionTable, transactions.get(i).getNotes(), transactions.get(i).getCurrency(), transactions.get(i).getCategoryName(), transactions.get(i).getAmount(), transactions.get(i).getType(), 20);
                itemCount++;
            }
        }

        document.a(transactionTable);

        if (itemCount == 0) {
            addValueLine("0 " + colorCode.toLowerCase() + " " + context.getString(R.string.transactions_found), bodyFont, document, 0);
        }
    }

    private static void addTotalsSummary(k document, String totalIncome, String totalExpense, String netBalance, Context context) throws l {
        p2 totalsTable = new p2(3);
        totalsTable.C0(100);

        c.h.b.p summaryFont = new c.h.b.p(bodyFont);
        summaryFont.u(incomeColor);

        j0 incomePhrase = new j0();
        incomePhrase.add(new h(context.getString(R.string.label_income) + ":  ", summaryFont));
        incomePhrase.add(new h(totalIncome, summaryFont));

        i0 incomeContent = new i0();
        incomeContent.add(incomePhrase);

        l2 incomeCell = new l2();
        incomeCell.c0(incomeContent);
        incomeCell.K0(35);
        incomeCell.W(1f);
        incomeCell.U(3);
        incomeCell.G0(0);
        incomeCell.Q0(5);
        incomeCell.M0(10);
        incomeCell.J0(20);

        totalsTable.a(incomeCell);

        c.h.b.p expenseSummaryFont = new c.h.b.p(bodyFont);
        expenseSummaryFont.u(expenseColor);

        j0 expensePhrase = new j0();
        expensePhrase.add(new h(context.getString(R.string.label_expense) + ":  ", expenseSummaryFont));
        expensePhrase.add(new h(totalExpense, expenseSummaryFont));

        i0 expenseContent = new i0();
        expenseContent.add(expensePhrase);
        expenseContent.u0(1);

        l2 expenseCell = new l2();
        expenseCell.c0(expenseContent);
        expenseCell.W(1f);
        expenseCell.U(3);
        expenseCell.G0(5);
        expenseCell.Q0(5);
        expenseCell.M0(10);
        expenseCell.J0(20);

        totalsTable.a(expenseCell);

        j0 balancePhrase = new j0();
        balancePhrase.add(new h(context.getString(R.string.label_balance) + ":  ", bodyFont));
        balancePhrase.add(new h(netBalance, bodyFont));

        i0 balanceContent = new i0();
        balanceContent.add(balancePhrase);
        balanceContent.u0(2);

        l2 balanceCell = new l2();
        balanceCell.c0(balanceContent);
        balanceCell.L0(35);
        balanceCell.W(1f);
        balanceCell.U(3);
        balanceCell.G0(2);
        balanceCell.Q0(5);
        balanceCell.M0(10);
        balanceCell.J0(20);

        totalsTable.a(balanceCell);

        document.a(totalsTable);
    }

    private static void addTotalsBlock(k document, String label, String amount, c.h.b.e_2 color) throws l {
        p2 totalsTable = new p2(2);
        totalsTable.C0(100);

        c.h.b.p totalsFont = new c.h.b.p(bodyFont);
        totalsFont.u(color);

        l2 labelCell = new l2(new j0(label, totalsFont));
        labelCell.G0(0);
        labelCell.Q0(5);
        labelCell.K0(35);
        labelCell.W(1f);
        labelCell.U(3);
        labelCell.F0(25);

        totalsTable.a(labelCell);

        l2 amountCell = new l2(new j0(amount, totalsFont));
        amountCell.G0(2);
        amountCell.Q0(5);
        amountCell.L0(35);
        amountCell.W(1f);
        amountCell.U(3);
        amountCell.F0(25);

        totalsTable.a(amountCell);

        document.a(totalsTable);
    }

    private static void addReportTitle(k document, String dateRange, Context context) throws l {
        p2 titleTable = new p2(2);
        titleTable.C0(100);
        int[] columnWidths = {300, 400};
        titleTable.E0(columnWidths);

        // This changes the shared titleFont itself. Both title cells are therefore drawn in white
        // on the primary colour.
        titleFont.u(whiteColor);

        l2 titleCell = new l2(new j0(context.getString(R.string.app_name), titleFont));
        titleCell.G0(0);
        titleCell.Q0(5);
        titleCell.T(primaryColor);
        titleCell.K0(40);
        titleCell.W(0f);
        titleCell.F0(70);

        titleTable.a(titleCell);

        l2 dateCell = new l2(new j0(context.getString(R.string.report_for) + " " + dateRange, titleFont));
        dateCell.G0(2);
        dateCell.Q0(5);
        dateCell.T(primaryColor);
        dateCell.L0(40);
        dateCell.W(0f);
        dateCell.F0(70);

        titleTable.a(dateCell);

        document.a(titleTable);
    }

    /**
     * Builds the PDF in the app's first external files directory, copies its bytes to outputUri,
     * and returns the local file. Build and copy errors are only logged, so the file is returned
     * even if it is incomplete.
     */
    public static File generateReport(Context context, ArrayList<TransactionRecord> transactions, String startDate, String endDate, s openingBalanceTable, Uri outputUri, String filename) {
        loadStyles(context);

        k document = new k(h0.a, 0, 0, 0, 30);

        // This reverses the caller's list in place. Both the category first-seen order and the row
        // order of the transaction sections follow the reversed order.
        Collections.reverse(transactions);

        aggregateByCategory(transactions);

        double totalIncome = 0;
        double totalExpense = 0;

        // Any transaction whose getColor() is not "INCOME" is counted as an expense. getType()
        // holds the amount and must parse as a number.
        for (int i = 0; i < transactions.size(); i++) {
            if (transactions.get(i).getColor().equals("INCOME")) {
                totalIncome = totalIncome + Double.parseDouble(transactions.get(i).getType());
            } else {
                totalExpense = totalExpense + Double.parseDouble(transactions.get(i).getType());
            }
        }

        double netBalance = totalIncome - totalExpense;

        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);

        File reportFile = new File(externalFilesDirs[0].getPath() + "/" + filename);

        try {
            pdfWriter = t3.h0(document, new FileOutputStream(reportFile));

            PageEventHandler pageEventHandler = new PageEventHandler();
            // The handler must be registered before the document is opened so that every page, the
            // first included, gets a footer.
            pdfWriter.K0(pageEventHandler);

            document.b();

            addReportTitle(document, startDate, context);
            addValueLine(endDate, bodyFont, document, 0);

            // A negative balance puts the minus sign before the currency symbol and formats the
            // absolute value. With a symbol of "$" and a balance of -12.5, the text is "-$"
            // followed by the formatted 12.5.
            if (netBalance < 0) {
                addTotalsSummary(document, currencySymbol + ExpenseUtils.formatDecimal(totalIncome), currencySymbol + ExpenseUtils.formatDecimal(totalExpense), "-" + currencySymbol + "" + ExpenseUtils.formatDecimal(Math.abs(netBalance)), context);
            } else {
                addTotalsSummary(document, currencySymbol + ExpenseUtils.formatDecimal(totalIncome), currencySymbol + ExpenseUtils.formatDecimal(totalExpense), currencySymbol + ExpenseUtils.formatDecimal(netBalance), context);
            }

            document.a(new i0(" "));
            document.a(openingBalanceTable);
            document.a(new i0(" "));

            addCategoryBreakdown(document, context);

            document.a(new i0(" "));

            addTotalsBlock(document, context.getString(R.string.income_transactions), currencySymbol + ExpenseUtils.formatDecimal(totalIncome), incomeColor);

            addTransactionsSection(document, "INCOME", transactions, context);

            document.a(new i0(" "));

            addTotalsBlock(document, context.getString(R.string.expense_transactions), currencySymbol + ExpenseUtils.formatDecimal(totalExpense), expenseColor);

            addTransactionsSection(document, "EXPENSE", transactions, context);

            addSpacer(document, 1f);

        } catch (l documentException) {
            Log.e("PDFCreator", "DocumentException:" + documentException);
        } catch (IOException ioException) {
            Log.e("PDFCreator", "ioException:" + ioException);
        } finally {
            // Closing in finally ends the document even after an error, so the copy below reads
            // whatever was written.
            document.close();
        }

        try {

            // This opens outputUri for writing and copies the whole local file into it in one
            // write.
            ParcelFileDescriptor pfd = context.getContentResolver().
                    openFileDescriptor(outputUri, "w");

            if (pfd != null) {
                FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());

                byte[] contentBytes = readFileBytes(reportFile);
                fileOutputStream.write(contentBytes);

                fileOutputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return reportFile;

    }

    /**
     * Reads the whole file into one array sized from its length. Reads are repeated until that
     * many bytes have arrived, because a single read may return fewer.
     */
    private static byte[] readFileBytes(File file) {
        int bytesRead;
        int offset = (int) file.length();

        byte[] contentBytes = new byte[(int) offset];
        byte[] tempBytes = new byte[(int) offset];

        try (FileInputStream inputStream = new FileInputStream(file)) {
            bytesRead = inputStream.read(contentBytes, 0, offset);
            if (bytesRead < offset) {
                int remainingOffset = offset - bytesRead;
                while (remainingOffset > 0) {
                    bytesRead = inputStream.read(tempBytes, 0, remainingOffset);
                    // Each partial read is placed right after the bytes already filled. The
                    // position is offset - remainingOffset.
                    System.arraycopy(tempBytes, 0, contentBytes, offset - remainingOffset, bytesRead);
                    remainingOffset = remainingOffset - bytesRead;
                }
            }
        } catch (IOException readException) {
            readException.printStackTrace();
        }
        return contentBytes;
    }

    /**
     * Rebuilds the five parallel category lists so that index i in each one refers to the same
     * category. Transactions are grouped by getCurrency(), and the colour key is taken from the
     * first transaction seen for that group.
     */
    private static void aggregateByCategory(ArrayList<TransactionRecord> transactions) {
        categoryNames = new ArrayList<>();
        categoryColors = new ArrayList<>();
        incomeTotals = new ArrayList<>();
        expenseTotals = new ArrayList<>();
        categoryCounts = new ArrayList<>();

        // Aggregate totals per category
        for (TransactionRecord transaction : transactions) {
            // A repeat group adds its amount to the income or expense total depending on whether
            // getColor() is "INCOME", and raises its count by one. The other total keeps its
            // value.
            if (categoryNames.contains(transaction.getCurrency())) {
                int catIndex = categoryNames.indexOf(transaction.getCurrency());
                float incomeTotal = incomeTotals.get(catIndex);
                float expenseTotal = expenseTotals.get(catIndex);
                boolean isIncome = transaction.getColor().equals("INCOME");
                float amount = Float.parseFloat(transaction.getType());
                if (isIncome) {
                    incomeTotal = incomeTotal + amount;
                } else {
                    expenseTotal = expenseTotal + amount;
                }
                incomeTotals.set(catIndex, incomeTotal);
                expenseTotals.set(catIndex, expenseTotal);
                categoryCounts.set(catIndex, categoryCounts.get(catIndex) + 1);
            } else {
                // A new group starts with a count of 1. Its amount goes into one total and the
                // other total starts at 0, so all five lists grow together.
                categoryNames.add(transaction.getCurrency());
                categoryColors.add(transaction.getIcon());
                categoryCounts.add(1f);
                if (transaction.getColor().equals("INCOME")) {
                    incomeTotals.add(Float.parseFloat(transaction.getType()));
                    expenseTotals.add(0f);
                } else {
                    expenseTotals.add(Float.parseFloat(transaction.getType()));
                    incomeTotals.add(0f);
                }
            }
        }

        // Sort categories by expense totals (highest first)
        ArrayList<String> tempNames = new ArrayList<>(categoryNames);
        ArrayList<String> tempColors = new ArrayList<>(categoryColors);
        ArrayList<Float> tempIncomeTotals = new ArrayList<>(incomeTotals);
        ArrayList<Float> tempExpenseTotals = new ArrayList<>(expenseTotals);
        ArrayList<Float> tempCounts = new ArrayList<>(categoryCounts);

        // Sorting expenseTotals in place makes that list the new order, largest expense first. The
        // other lists are then rebuilt from the unsorted copies to match it.
        Collections.sort(expenseTotals);
        Collections.reverse(expenseTotals);

        // Reset lists for sorted data
        categoryNames = new ArrayList<>();
        categoryColors = new ArrayList<>();
        incomeTotals = new ArrayList<>();
        categoryCounts = new ArrayList<>();

        for (Float sortedExpense : expenseTotals) {
            // indexOf finds the first remaining category with this total. Removing that entry from
            // every temp list means equal totals map to different categories, taken in first-seen
            // order. For example, expenses [5, 9, 5] sort to [9, 5, 5], and the two 5s pick the
            // first and then the third category.
            int sortedIndex = tempExpenseTotals.indexOf(sortedExpense);
            categoryNames.add(tempNames.get(sortedIndex));
            categoryColors.add(tempColors.get(sortedIndex));
            incomeTotals.add(tempIncomeTotals.get(sortedIndex));
            categoryCounts.add(tempCounts.get(sortedIndex));
            tempNames.remove(sortedIndex);
            tempColors.remove(sortedIndex);
            tempIncomeTotals.remove(sortedIndex);
            tempExpenseTotals.remove(sortedIndex);
            tempCounts.remove(sortedIndex);
        }
    }

    /**
     * This must run before any section is built. It sets the fonts, colours and currency symbol
     * that the other methods read, and resets the page counter for a fresh report.
     */
    private static void loadStyles(Context context) {
        String selectedLanguage = ExpenseUtils.getStringPrefWithDefault(context, "pref_selected_language_code", "en");

        String fontAssetPath;

        // Hindi uses a separate font file for the title and body text. Footer and sub-line text
        // always use fontPath.
        if (selectedLanguage.equals("hi")) {
            fontAssetPath = "assets/fonts/devanagari.otf";
        } else {
            fontAssetPath = "assets/fonts/SimplifiedChineseFonts2.ttf";
        }

        fontPath = "assets/fonts/roboto_regular.ttf";

        pageNumber = 1;

        // The stored colour is masked to its low 24 bits and written as #RRGGBB, which drops
        // alpha. For example, 0xFF3F51B5 becomes "#3F51B5".
        String selectedColor = String.format("#%06X", (0xFFFFFF & ExpenseUtils.getIntPref(context, "pref_selected_app_color", ContextCompat.getColor(context, R.color.colorPrimary))));

        primaryColor = new c.h.b.e_2(Color.parseColor(selectedColor));
        whiteColor = new c.h.b.e_2(Color.parseColor("#FFFFFF"));
        expenseColor = new c.h.b.e_2(Color.parseColor("#E46565"));
        incomeColor = new c.h.b.e_2(Color.parseColor("#6CAD6F"));

        SharedPreferences prefs = context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
        // Falls back to an empty symbol, so amounts are shown with no prefix.
        currencySymbol = prefs.getString("pref_currency_symbol", "");

        titleFont = q.b(fontAssetPath, "Identity-H", true, 14);
        bodyFont = q.b(fontAssetPath, "Identity-H", true, 10);
        c.h.b.p labelsFont = q.b(fontPath, "Identity-H", true, 10);
        footerFont = q.b(fontPath, "Identity-H", true, 10);

        bodyFont.u(new c.h.b.e_2(Color.parseColor("#484E55")));
        labelsFont.u(new c.h.b.e_2(Color.parseColor("#484E55")));
        footerFont.u(new c.h.b.e_2(Color.parseColor("#A2A2A2")));
    }

    static void openPdf(File file, Context context) {

        Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(fileUri, "application/pdf");
        pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(pdfIntent);
        } catch (ActivityNotFoundException activityException) {
            ExpenseUtils.showAlertDialog(context, context.getString(R.string.cant_read_pdf_file));
        }
    }

    private static class PageEventHandler extends y2 {

        @Override
        public void d(t3 writer, k document) {

        }

        /**
         * Runs for each page. Every page except the first gets a blank line first, and then the
         * footer is drawn.
         */
        @Override
        public void g(t3 writer, k document) {
            try {
                if (pageNumber != 1) {
                    document.a(new i0(" "));
                }
                addPageFooter(document);
            } catch (l e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws "Page N" and a separator in the bottom area using absolute positions taken from the
     * document's size and margins, then increments the static page counter for the next page.
     */
    private static void addPageFooter(k document) {

        x0 content = pdfWriter.a0();
        c.h.b.z0.l.W(content, 2, new j0("Page " + pageNumber, footerFont), (document.p() - document.n() - 40), document.j() - 20, 0);

        c.h.b.z0.i4.b_2 dottedLine = new c.h.b.z0.i4.b_2();
        dottedLine.i(1);

        dottedLine.h(primaryColor);

        h linebreak = new h(dottedLine);

        j0 xxx = new j0();

        float x1 = document.p() - document.n() - 0f;
        float y1 = document.j() - 5f;

        xxx.add(linebreak);

        // The separator is drawn at four vertical offsets, one point apart, to thicken it
        c.h.b.z0.l.W(content, 2, xxx, x1, y1, 0);

        x1 = document.p() - document.n() - 0f;
        y1 = document.j() - 6f;
        c.h.b.z0.l.W(content, 2, xxx, x1, y1, 0);

        x1 = document.p() - document.n() - 0f;
        y1 = document.j() - 7f;

        c.h.b.z0.l.W(content, 2, xxx, x1, y1, 0);

        x1 = document.p() - document.n() - 0f;
        y1 = document.j() - 8f;

        c.h.b.z0.l.W(content, 2, xxx, x1, y1, 0);

        pageNumber++;

    }
}
