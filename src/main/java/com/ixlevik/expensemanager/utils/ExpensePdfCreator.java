/*
 * Builds an A4 expense report PDF with iText from a list of transaction records, copies its bytes
 * to a caller-supplied content URI, and can open a local PDF in an external viewer. generateReport
 * drives the flow in order. loadStyles first fills the shared static fonts, colours and currency
 * symbol. aggregateByCategory then refills the parallel category lists. Finally the add* helpers
 * append the title, totals, an image, the category breakdown and the per-type transaction tables.
 * All state is static and shared between calls, so loadStyles must run before any helper that
 * reads fonts or colours, and aggregateByCategory must run before addCategoryBreakdown. A page
 * event handler draws a numbered footer on each new page through the static writer and page
 * counter.
 */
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
import com.itextpdf.text.Chunk;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPageEventHelper;

import com.ixlevik.expensemanager.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Every member is static, so the fields below hold per-report state that is overwritten by each
 * generateReport call rather than belonging to an instance.
 */
public class ExpensePdfCreator implements DateFormats {
    /**
     * Created by loadStyles at 14 pt; addReportTitle recolours this shared font to white in place.
     */
    private static com.itextpdf.text.Font titleFont;
    /**
     * Base font for almost all report text; helpers copy it with new Font(bodyFont) before
     * changing the colour, so the shared grey stays intact.
     */
    private static com.itextpdf.text.Font bodyFont;
    private static com.itextpdf.text.Font footerFont;
    /**
     * Assigned in generateReport before the document opens, because addPageFooter reads the direct
     * content from it during the first page-start event.
     */
    private static PdfWriter pdfWriter;
    /**
     * Prefixed to every formatted amount; stays empty when the currency preference is unset.
     */
    private static String currencySymbol = "";
    /**
     * Roboto asset path, used for the footer font and for the 9 pt second line that addCell can
     * add.
     */
    private static String fontPath;
    /**
     * Parallel lists: index i of names, colours, income totals, expense totals and counts all
     * describe the same category, and aggregateByCategory keeps them aligned.
     */
    private static ArrayList<String> categoryNames = new ArrayList<>();
    private static ArrayList<String> categoryColors = new ArrayList<>();
    private static ArrayList<Float> incomeTotals = new ArrayList<>();
    private static ArrayList<Float> expenseTotals = new ArrayList<>();
    /**
     * Counts are stored as Float, which is why addCategoryBreakdown strips ".0" before printing
     * them.
     */
    private static ArrayList<Float> categoryCounts = new ArrayList<>();
    /**
     * Reset to 1 by loadStyles and raised by one each time a footer is drawn, so it numbers pages
     * in the order they start.
     */
    private static int pageNumber = 1;
    private static com.itextpdf.text.BaseColor primaryColor;
    private static com.itextpdf.text.BaseColor whiteColor;
    private static com.itextpdf.text.BaseColor incomeColor;
    private static com.itextpdf.text.BaseColor expenseColor;

    /**
     * Adds one 5 pt high cell filled with the given colour inside a 6 pt white border. The colour
     * string must be something Color.parseColor accepts, such as "#RRGGBB", otherwise it throws
     * IllegalArgumentException.
     */
    private static void addDivider(PdfPTable targetTable, String color) {

        com.itextpdf.text.BaseColor dividerColor = new com.itextpdf.text.BaseColor(Color.parseColor(color));

        PdfPCell spaceCell = new PdfPCell();
        spaceCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        spaceCell.setVerticalAlignment(Element.ALIGN_CENTER);
        spaceCell.setBackgroundColor(dividerColor);
        spaceCell.setPaddingLeft(20);
        spaceCell.setPaddingRight(0);
        spaceCell.setBorderWidth(6);
        spaceCell.setBorderColor(new com.itextpdf.text.BaseColor(Color.parseColor("#FFFFFF")));
        spaceCell.setFixedHeight(5);
        targetTable.addCell(spaceCell);

    }

    /**
     * Appends a dotted line of the given stroke width as an inline chunk. generateReport uses it
     * to close the report after the expense table.
     */
    private static void addSpacer(Document document, float width) throws DocumentException {
        com.itextpdf.text.pdf.draw.DottedLineSeparator dottedLine = new com.itextpdf.text.pdf.draw.DottedLineSeparator();
        dottedLine.setLineWidth(width);
        Chunk linebreak = new Chunk(dottedLine);
        document.add(linebreak);
    }

    /**
     * Wraps one centred line in a full-width single-cell table of fixed 30 pt height. Every caller
     * here passes a border width of 0.
     */
    private static void addValueLine(String content, com.itextpdf.text.Font font, Document document, double borderWidth) throws DocumentException {
        PdfPTable lineTable = new PdfPTable(1);
        lineTable.setWidthPercentage(100);

        PdfPCell lineCell = new PdfPCell(new Phrase(content, font));
        lineCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        lineCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        lineCell.setBorderWidth((float) borderWidth);
        lineCell.setBorderColor(com.itextpdf.text.BaseColor.WHITE);
        lineCell.setFixedHeight(30f);

        lineTable.addCell(lineCell);
        document.add(lineTable);
    }

    /**
     * Each row uses six columns: a white divider, a coloured divider, the name, the count, the
     * income total and the expense total.
     */
    private static void addCategoryBreakdown(Document document, Context context) throws DocumentException {
        PdfPTable categoryTable = new PdfPTable(6);
        categoryTable.setWidthPercentage(95);
        // The widths are relative. Their sum is 113, so, for example, the name column takes
        // 35/113, about 31%, of the table's 95% width.
        float[] columnWidths = {3f, 5f, 35f, 20f, 25f, 25f};
        categoryTable.setWidths(columnWidths);

        for (int i = 0; i < categoryNames.size(); i++) {
            addDivider(categoryTable, "#FFFFFF");
            // The stored colour key is turned into a colour string by
            // ExpenseUtils.getCategoryColor before parsing.
            addDivider(categoryTable, ExpenseUtils.getCategoryColor(categoryColors.get(i)));

            addCell(categoryTable, categoryNames.get(i), "", 20, 0, Element.ALIGN_LEFT, false, com.itextpdf.text.BaseColor.WHITE, bodyFont, 18);
            // The count is a Float, so comparing with 1 picks the singular label. replace(".0",
            // "") turns "1.0" into "1" and "12.0" into "12".
            if (categoryCounts.get(i) == 1) {
                addCell(categoryTable, String.valueOf(categoryCounts.get(i)).replace(".0", "") + " " + context.getString(R.string.transaction), "", 20, 0, Element.ALIGN_LEFT, false, com.itextpdf.text.BaseColor.WHITE, bodyFont, 18);
            } else {
                addCell(categoryTable, String.valueOf(categoryCounts.get(i)).replace(".0", "") + " " + context.getString(R.string.transactions), "", 20, 0, Element.ALIGN_LEFT, false, com.itextpdf.text.BaseColor.WHITE, bodyFont, 18);
            }

            // The copy keeps bodyFont's face and size but lets this cell use the income colour
            // without recolouring the shared font.
            com.itextpdf.text.Font incomeFont = new com.itextpdf.text.Font(bodyFont);
            incomeFont.setColor(incomeColor);
            addCell(categoryTable, currencySymbol + ExpenseUtils.formatDecimal(incomeTotals.get(i)), "", 20, 0, Element.ALIGN_RIGHT, false, com.itextpdf.text.BaseColor.WHITE, incomeFont, 18);
            com.itextpdf.text.Font expenseFont = new com.itextpdf.text.Font(bodyFont);
            expenseFont.setColor(expenseColor);
            // Padding is mirrored on the last column (0 left, 20 right) so amounts sit 20 pt in
            // from the table's right edge.
            addCell(categoryTable, currencySymbol + ExpenseUtils.formatDecimal(expenseTotals.get(i)), "", 0, 20, Element.ALIGN_RIGHT, false, com.itextpdf.text.BaseColor.WHITE, expenseFont, 18);
        }

        // Stretches the final row down to the remaining page height.
        categoryTable.setExtendLastRow(true);
        document.add(categoryTable);
    }

    /**
     * Builds one text cell. With border false the cell has no border; with border true it gets a 1
     * pt line in borderColor on the top and bottom edges only. text2 must not be null, because
     * equals is called on it.
     */
    private static void addCell(PdfPTable sectionTable, String text1, String text2, float leftPadding, float rightPadding, int hAlign, boolean border, com.itextpdf.text.BaseColor borderColor, com.itextpdf.text.Font font, float fixedHeight) {

        Phrase cellPhrase = new Phrase(new Chunk(text1, font));
        if (!text2.equals("")) {

            // A non-empty text2 goes on its own line below text1 in 9 pt Roboto, whatever font
            // text1 uses.
            com.itextpdf.text.Font subFont = FontFactory.getFont(fontPath, "Identity-H", true, 9);

            cellPhrase.add(new Phrase(new Chunk("\n" + text2, subFont)));
        }

        PdfPCell sectionCell = new PdfPCell(cellPhrase);
        if (border) {
            sectionCell.setBorderWidth(1f);
            sectionCell.setBorderColor(borderColor);
            sectionCell.setBorder(Rectangle.TOP | Rectangle.BOTTOM);
        } else {
            sectionCell.setBorderWidth(0f);
        }

        sectionCell.setHorizontalAlignment(hAlign);
        sectionCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        sectionCell.setPaddingLeft(leftPadding);
        sectionCell.setPaddingRight(rightPadding);
        sectionCell.setFixedHeight(fixedHeight);

        sectionTable.addCell(sectionCell);
    }

    /**
     * Adds the five cells of one transaction row, all 30 pt high. The note cell gets no padding,
     * and the amount is right-aligned with horizontalPadding on its right. amountText must parse
     * as a float, otherwise Float.parseFloat throws NumberFormatException.
     */
    private static void addTransactionRow(PdfPTable transactionTable, String dateText, String categoryText, String payTypeText, String noteText, String amountText, int horizontalPadding) {
        addCell(transactionTable, dateText, "", horizontalPadding, 0, Element.ALIGN_LEFT, false, com.itextpdf.text.BaseColor.WHITE, bodyFont, 30);
        addCell(transactionTable, categoryText, "", horizontalPadding, 0, Element.ALIGN_LEFT, false, com.itextpdf.text.BaseColor.WHITE, bodyFont, 30);
        addCell(transactionTable, payTypeText, "", horizontalPadding, 0, Element.ALIGN_LEFT, false, com.itextpdf.text.BaseColor.WHITE, bodyFont, 30);
        addCell(transactionTable, noteText, "", 0, 0, Element.ALIGN_LEFT, false, com.itextpdf.text.BaseColor.WHITE, bodyFont, 30);
        addCell(transactionTable, currencySymbol + ExpenseUtils.formatDecimal(Float.parseFloat(amountText)), "", 0, horizontalPadding, Element.ALIGN_RIGHT, false, com.itextpdf.text.BaseColor.WHITE, bodyFont, 30);
    }

    /**
     * Only transactions whose getType() equals transactionType are listed. If none match, a line such
     * as "0 income ..." is added after the empty table.
     */
    private static void addTransactionsSection(Document document, String transactionType, ArrayList<TransactionRecord> transactions, Context context) throws DocumentException {
        // There is no setWidths call here, so the five columns share the width equally.
        PdfPTable transactionTable = new PdfPTable(5);

        transactionTable.getDefaultCell().setBorder(Rectangle.BOTTOM | Rectangle.LEFT);
        transactionTable.setWidthPercentage(95);

        int itemCount = 0;

        for (int i = 0; i < transactions.size(); i++) {
            if (transactions.get(i).getType().equals(transactionType)) {
                // Columns: full date, category, pay type, note, and the amount through formatDecimal.
                addTransactionRow(transactionTable, transactions.get(i).getFullDate(), transactions.get(i).getCategoryName(), transactions.get(i).getPayType(), transactions.get(i).getNote(), transactions.get(i).getAmount(), 20);
                itemCount++;
            }
        }

        // The table is added even when no row matched, and the empty-state line then follows it.
        document.add(transactionTable);

        if (itemCount == 0) {
            // With transactionType "EXPENSE" the text starts "0 expense " and ends with the
            // localized transactions_found string.
            addValueLine("0 " + transactionType.toLowerCase() + " " + context.getString(R.string.transactions_found), bodyFont, document, 0);
        }
    }

    /**
     * Lays out one three-column row: income in the income colour, expense in the expense colour,
     * and balance in bodyFont's grey. The content goes in through addElement, so each Paragraph's
     * own alignment places the text: the income paragraph has none and stays left, the expense
     * paragraph is centred and the balance paragraph is right-aligned.
     */
    private static void addTotalsSummary(Document document, String totalIncome, String totalExpense, String netBalance, Context context) throws DocumentException {
        PdfPTable totalsTable = new PdfPTable(3);
        totalsTable.setWidthPercentage(100);

        com.itextpdf.text.Font summaryFont = new com.itextpdf.text.Font(bodyFont);
        summaryFont.setColor(incomeColor);

        Phrase incomePhrase = new Phrase();
        incomePhrase.add(new Chunk(context.getString(R.string.label_income) + ":  ", summaryFont));
        incomePhrase.add(new Chunk(totalIncome, summaryFont));

        Paragraph incomeContent = new Paragraph();
        incomeContent.add(incomePhrase);

        PdfPCell incomeCell = new PdfPCell();
        incomeCell.addElement(incomeContent);
        // The 35 pt left padding on income and the 35 pt right padding on balance inset the row's
        // outer text from the page edges.
        incomeCell.setPaddingLeft(35);
        incomeCell.setBorderWidth(1f);
        incomeCell.setBorder(Rectangle.TOP | Rectangle.BOTTOM);
        incomeCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        incomeCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        incomeCell.setPaddingTop(10);
        incomeCell.setPaddingBottom(20);

        totalsTable.addCell(incomeCell);

        com.itextpdf.text.Font expenseSummaryFont = new com.itextpdf.text.Font(bodyFont);
        expenseSummaryFont.setColor(expenseColor);

        Phrase expensePhrase = new Phrase();
        expensePhrase.add(new Chunk(context.getString(R.string.label_expense) + ":  ", expenseSummaryFont));
        expensePhrase.add(new Chunk(totalExpense, expenseSummaryFont));

        Paragraph expenseContent = new Paragraph();
        expenseContent.add(expensePhrase);
        expenseContent.setAlignment(Element.ALIGN_CENTER);

        PdfPCell expenseCell = new PdfPCell();
        expenseCell.addElement(expenseContent);
        expenseCell.setBorderWidth(1f);
        expenseCell.setBorder(Rectangle.TOP | Rectangle.BOTTOM);
        expenseCell.setHorizontalAlignment(Element.ALIGN_MIDDLE);
        expenseCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        expenseCell.setPaddingTop(10);
        expenseCell.setPaddingBottom(20);

        totalsTable.addCell(expenseCell);

        Phrase balancePhrase = new Phrase();
        balancePhrase.add(new Chunk(context.getString(R.string.label_balance) + ":  ", bodyFont));
        balancePhrase.add(new Chunk(netBalance, bodyFont));

        Paragraph balanceContent = new Paragraph();
        balanceContent.add(balancePhrase);
        balanceContent.setAlignment(Element.ALIGN_RIGHT);

        PdfPCell balanceCell = new PdfPCell();
        balanceCell.addElement(balanceContent);
        balanceCell.setPaddingRight(35);
        balanceCell.setBorderWidth(1f);
        balanceCell.setBorder(Rectangle.TOP | Rectangle.BOTTOM);
        balanceCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        balanceCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        balanceCell.setPaddingTop(10);
        balanceCell.setPaddingBottom(20);

        totalsTable.addCell(balanceCell);

        document.add(totalsTable);
    }

    /**
     * Draws a two-column heading bar 25 pt high, with the label on the left and the amount on the
     * right, both in the given colour and framed by top and bottom lines.
     */
    private static void addTotalsBlock(Document document, String label, String amount, com.itextpdf.text.BaseColor color) throws DocumentException {
        PdfPTable totalsTable = new PdfPTable(2);
        totalsTable.setWidthPercentage(100);

        com.itextpdf.text.Font totalsFont = new com.itextpdf.text.Font(bodyFont);
        totalsFont.setColor(color);

        PdfPCell labelCell = new PdfPCell(new Phrase(label, totalsFont));
        labelCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        labelCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        labelCell.setPaddingLeft(35);
        labelCell.setBorderWidth(1f);
        labelCell.setBorder(Rectangle.TOP | Rectangle.BOTTOM);
        labelCell.setFixedHeight(25);

        totalsTable.addCell(labelCell);

        PdfPCell amountCell = new PdfPCell(new Phrase(amount, totalsFont));
        amountCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        amountCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        amountCell.setPaddingRight(35);
        amountCell.setBorderWidth(1f);
        amountCell.setBorder(Rectangle.TOP | Rectangle.BOTTOM);
        amountCell.setFixedHeight(25);

        totalsTable.addCell(amountCell);

        document.add(totalsTable);
    }

    /**
     * Creates a full-width banner in the primary colour, with the app name on the left and "report
     * for" plus dateRange on the right.
     */
    private static void addReportTitle(Document document, String dateRange, Context context) throws DocumentException {
        PdfPTable titleTable = new PdfPTable(2);
        titleTable.setWidthPercentage(100);
        // A ratio of 300:400 gives the name cell 3/7 and the date cell 4/7 of the width.
        int[] columnWidths = {300, 400};
        titleTable.setWidths(columnWidths);

        // This changes the shared titleFont object, so it stays white until loadStyles creates a
        // new one.
        titleFont.setColor(whiteColor);

        PdfPCell titleCell = new PdfPCell(new Phrase(context.getString(R.string.app_name), titleFont));
        titleCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        titleCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        titleCell.setBackgroundColor(primaryColor);
        titleCell.setPaddingLeft(40);
        titleCell.setBorderWidth(0f);
        titleCell.setFixedHeight(70);

        titleTable.addCell(titleCell);

        PdfPCell dateCell = new PdfPCell(new Phrase(context.getString(R.string.report_for) + " " + dateRange, titleFont));
        dateCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        dateCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        dateCell.setBackgroundColor(primaryColor);
        dateCell.setPaddingRight(40);
        dateCell.setBorderWidth(0f);
        dateCell.setFixedHeight(70);

        titleTable.addCell(dateCell);

        document.add(titleTable);
    }

    /**
     * Builds the PDF in the app's first external files directory, copies its bytes to outputUri,
     * and returns the local file. Build and copy errors are logged and give null, so no
     * incomplete file is returned.
     */
    public static File generateReport(Context context, ArrayList<TransactionRecord> transactions, String startDate, String endDate, Image openingBalanceTable, Uri outputUri, String filename) {
        // Must come first, because every later step reads the fonts, colours, currency symbol or
        // page counter that it sets.
        loadStyles(context);

        // Left, right and top margins are 0, and the bottom margin is 30 pt; addPageFooter draws
        // below document.bottom(), inside that margin.
        Document document = new Document(PageSize.A4, 0, 0, 0, 30);

        // Reverses the caller's list in place, so the caller sees the new order after the call,
        // and the transaction tables list rows in reversed order.
        Collections.reverse(transactions);

        // Runs on the reversed list, so the first transaction seen for a category, and thus its
        // colour key, follows the reversed order.
        aggregateByCategory(transactions);

        // Example: INCOME 100 plus EXPENSE 30 and 20 gives totalIncome 100, totalExpense 50 and
        // netBalance 50.
        double totalIncome = 0;
        double totalExpense = 0;

        // Any transaction whose getType() is not "INCOME" is counted as an expense. getAmount()
        // must parse as a number.
        for (int i = 0; i < transactions.size(); i++) {
            if (transactions.get(i).getType().equals("INCOME")) {
                totalIncome = totalIncome + Double.parseDouble(transactions.get(i).getAmount());
            } else {
                totalExpense = totalExpense + Double.parseDouble(transactions.get(i).getAmount());
            }
        }

        double netBalance = totalIncome - totalExpense;

        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);

        // Entry 0 of getExternalFilesDirs is the app's primary external files directory; an
        // existing file with the same name is overwritten by the FileOutputStream.
        File reportFile = new File(externalFilesDirs[0].getPath() + "/" + filename);

        try {
            pdfWriter = PdfWriter.getInstance(document, new FileOutputStream(reportFile));

            PageEventHandler pageEventHandler = new PageEventHandler();
            // Registered before open so that the first page-start event already draws a footer.
            pdfWriter.setPageEvent(pageEventHandler);

            document.open();

            // startDate fills the banner's "report for" text and endDate becomes the centred line
            // below it.
            addReportTitle(document, startDate, context);
            addValueLine(endDate, bodyFont, document, 0);

            // For a negative balance the minus goes before the currency symbol: a net of -25
            // prints "-" + symbol + formatDecimal(25).
            if (netBalance < 0) {
                addTotalsSummary(document, currencySymbol + ExpenseUtils.formatDecimal(totalIncome), currencySymbol + ExpenseUtils.formatDecimal(totalExpense), "-" + currencySymbol + ExpenseUtils.formatDecimal(Math.abs(netBalance)), context);
            } else {
                addTotalsSummary(document, currencySymbol + ExpenseUtils.formatDecimal(totalIncome), currencySymbol + ExpenseUtils.formatDecimal(totalExpense), currencySymbol + ExpenseUtils.formatDecimal(netBalance), context);
            }

            document.add(new Paragraph(" "));
            // The caller-supplied image sits between two blank paragraphs.
            document.add(openingBalanceTable);
            document.add(new Paragraph(" "));

            addCategoryBreakdown(document, context);

            document.add(new Paragraph(" "));

            // A type other than INCOME or EXPENSE counts toward totalExpense above but appears in
            // neither transaction section.
            addTotalsBlock(document, context.getString(R.string.income_transactions), currencySymbol + ExpenseUtils.formatDecimal(totalIncome), incomeColor);

            addTransactionsSection(document, "INCOME", transactions, context);

            document.add(new Paragraph(" "));

            addTotalsBlock(document, context.getString(R.string.expense_transactions), currencySymbol + ExpenseUtils.formatDecimal(totalExpense), expenseColor);

            addTransactionsSection(document, "EXPENSE", transactions, context);

            addSpacer(document, 1f);

        } catch (DocumentException documentException) {
            Log.e("PDFCreator", "DocumentException:" + documentException);
            return null;
        } catch (IOException ioException) {
            Log.e("PDFCreator", "ioException:" + ioException);
            return null;
        } finally {
            // Closing in finally ends the document even after an error.
            document.close();
        }

        try {

            // Mode "w" opens the target for writing through the content resolver. A null
            // descriptor skips the copy, and the local file is still returned.
            ParcelFileDescriptor pfd = context.getContentResolver().
                    openFileDescriptor(outputUri, "w");

            if (pfd != null) {
                // Closing the stream also closes the descriptor, on every path.
                try (FileOutputStream fileOutputStream = new ParcelFileDescriptor.AutoCloseOutputStream(pfd)) {
                    // The whole report is read into memory and written in one call.
                    byte[] contentBytes = readFileBytes(reportFile);
                    fileOutputStream.write(contentBytes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return reportFile;

    }

    /**
     * Reads the whole file into an array sized to its length (cast to int). When the first read
     * returns less, the loop reads the remainder into tempBytes and copies it into place. For
     * example, if 8192 of 10000 bytes arrive first, the next 1808 are copied starting at index
     * 8192. On an IOException the trace is printed and the array is returned as filled so far.
     */
    private static byte[] readFileBytes(File file) {
        int bytesRead;
        int offset = (int) file.length();

        byte[] contentBytes = new byte[offset];
        byte[] tempBytes = new byte[offset];

        try (FileInputStream inputStream = new FileInputStream(file)) {
            bytesRead = inputStream.read(contentBytes, 0, offset);
            if (bytesRead < offset) {
                int remainingOffset = offset - bytesRead;
                while (remainingOffset > 0) {
                    bytesRead = inputStream.read(tempBytes, 0, remainingOffset);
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
     * category. Transactions are grouped by getCategoryName(), and the colour key is taken from the
     * first transaction seen for that group.
     */
    private static void aggregateByCategory(ArrayList<TransactionRecord> transactions) {
        // Fresh lists drop the categories from any earlier report.
        categoryNames = new ArrayList<>();
        categoryColors = new ArrayList<>();
        incomeTotals = new ArrayList<>();
        expenseTotals = new ArrayList<>();
        categoryCounts = new ArrayList<>();

        // Aggregate totals per category
        for (TransactionRecord transaction : transactions) {
            // A repeat group adds its amount to the income or expense total depending on whether
            // getType() is "INCOME", and raises its count by one. The other total keeps its
            // value.
            if (categoryNames.contains(transaction.getCategoryName())) {
                // indexOf is a linear search, so grouping costs roughly transactions times
                // categories.
                int catIndex = categoryNames.indexOf(transaction.getCategoryName());
                float incomeTotal = incomeTotals.get(catIndex);
                float expenseTotal = expenseTotals.get(catIndex);
                boolean isIncome = transaction.getType().equals("INCOME");
                float amount = Float.parseFloat(transaction.getAmount());
                if (isIncome) {
                    incomeTotal = incomeTotal + amount;
                } else {
                    expenseTotal = expenseTotal + amount;
                }
                incomeTotals.set(catIndex, incomeTotal);
                expenseTotals.set(catIndex, expenseTotal);
                categoryCounts.set(catIndex, categoryCounts.get(catIndex) + 1);
            } else {
                categoryNames.add(transaction.getCategoryName());
                categoryColors.add(transaction.getIcon());
                // A new category starts with count 1 and with the amount in the income or expense
                // total; the other total starts at 0.
                categoryCounts.add(1f);
                if (transaction.getType().equals("INCOME")) {
                    incomeTotals.add(Float.parseFloat(transaction.getAmount()));
                    expenseTotals.add(0f);
                } else {
                    expenseTotals.add(Float.parseFloat(transaction.getAmount()));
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

        // Sorting and then reversing leaves expenseTotals in descending order. It is not rebuilt
        // below, because these sorted values already line up with the reordered entries.
        Collections.sort(expenseTotals);
        Collections.reverse(expenseTotals);

        // Reset lists for sorted data
        categoryNames = new ArrayList<>();
        categoryColors = new ArrayList<>();
        incomeTotals = new ArrayList<>();
        categoryCounts = new ArrayList<>();

        // Each sorted value is matched to the first equal entry in the snapshots, and that entry
        // is then removed, so ties map to distinct categories in first-seen order. Example:
        // expenses A=30, B=0, C=50 sort to 50, 30, 0, which gives the order C, A, B.
        for (Float sortedExpense : expenseTotals) {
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

    private static void loadStyles(Context context) {
        // Only a language code of "hi" switches the title and body fonts to the Devanagari asset;
        // any other code, including the default "en", uses the other asset.
        String selectedLanguage = ExpenseUtils.getStringPrefWithDefault(context, "pref_selected_language_code", "en");

        String fontAssetPath;

        if (selectedLanguage.equals("hi")) {
            fontAssetPath = "assets/fonts/devanagari.otf";
        } else {
            fontAssetPath = "assets/fonts/SimplifiedChineseFonts2.ttf";
        }

        // The footer always uses Roboto, whatever the language.
        fontPath = "assets/fonts/roboto_regular.ttf";

        // Restarts page numbering for each report.
        pageNumber = 1;

        // Masking with 0xFFFFFF drops the alpha byte, and the format writes six uppercase hex
        // digits; for example, 0xFF3F51B5 becomes "#3F51B5".
        String selectedColor = String.format("#%06X", (0xFFFFFF & ExpenseUtils.getIntPref(context, "pref_selected_app_color", ContextCompat.getColor(context, R.color.colorPrimary))));

        primaryColor = new com.itextpdf.text.BaseColor(Color.parseColor(selectedColor));
        whiteColor = new com.itextpdf.text.BaseColor(Color.parseColor("#FFFFFF"));
        expenseColor = new com.itextpdf.text.BaseColor(Color.parseColor("#E46565"));
        incomeColor = new com.itextpdf.text.BaseColor(Color.parseColor("#6CAD6F"));

        SharedPreferences prefs = context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
        // The symbol comes from the "sharedpreferences" file, and is empty when the key is absent.
        currencySymbol = prefs.getString("pref_currency_symbol", "");

        // Fonts are loaded with Identity-H encoding and embedded (true), so non-Latin glyphs
        // render from the asset.
        titleFont = FontFactory.getFont(fontAssetPath, "Identity-H", true, 14);
        bodyFont = FontFactory.getFont(fontAssetPath, "Identity-H", true, 10);
        footerFont = FontFactory.getFont(fontPath, "Identity-H", true, 10);

        // Body text is dark grey and the footer light grey; copies made later from bodyFont start
        // from this grey.
        bodyFont.setColor(new com.itextpdf.text.BaseColor(Color.parseColor("#484E55")));
        footerFont.setColor(new com.itextpdf.text.BaseColor(Color.parseColor("#A2A2A2")));
    }

    /**
     * Opens a local PDF in an external viewer. FileProvider requires a provider registered under
     * the authority packageName + ".provider" that covers the file's directory, otherwise
     * getUriForFile throws.
     */
    static void openPdf(File file, Context context) {

        Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(fileUri, "application/pdf");
        pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Without the read grant, the viewer could not open the content URI.
        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(pdfIntent);
        } catch (ActivityNotFoundException activityException) {
            // When no installed app handles PDF viewing, an alert with the cant_read_pdf_file
            // message is shown instead.
            ExpenseUtils.showAlertDialog(context, context.getString(R.string.cant_read_pdf_file));
        }
    }

    /**
     * Hooks into iText page events; only onStartPage does work.
     */
    private static class PageEventHandler extends PdfPageEventHelper {

        @Override
        public void onOpenDocument(PdfWriter writer, Document document) {

        }

        @Override
        public void onStartPage(PdfWriter writer, Document document) {
            try {
                // On every page after the first, a blank paragraph pushes content down from the
                // top edge, because the top margin is 0.
                if (pageNumber != 1) {
                    document.add(new Paragraph(" "));
                }
                // Any DocumentException here is printed and the page continues without a footer.
                addPageFooter(document);
            } catch (DocumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes "Page N" and a dotted separator straight onto the page's direct content, outside the
     * normal flow. With A4 width 595, zero side margins and a 30 pt bottom margin, the label is
     * right-aligned at x=555, y=10.
     */
    private static void addPageFooter(Document document) {

        PdfContentByte content = pdfWriter.getDirectContent();
        com.itextpdf.text.pdf.ColumnText.showTextAligned(content, Element.ALIGN_RIGHT, new Phrase("Page " + pageNumber, footerFont), (document.right() - document.left() - 40), document.bottom() - 20, 0);

        com.itextpdf.text.pdf.draw.DottedLineSeparator dottedLine = new com.itextpdf.text.pdf.draw.DottedLineSeparator();
        dottedLine.setLineWidth(1);

        dottedLine.setLineColor(primaryColor);

        Chunk linebreak = new Chunk(dottedLine);

        Phrase separator = new Phrase();

        // The separator is right-aligned at the full content width, x=595, and starts at y=25.
        float x1 = document.right() - document.left();
        float y1 = document.bottom() - 5f;

        separator.add(linebreak);

        // The separator is drawn at four vertical offsets, one point apart, to thicken it
        com.itextpdf.text.pdf.ColumnText.showTextAligned(content, Element.ALIGN_RIGHT, separator, x1, y1, 0);

        y1 = document.bottom() - 6f;
        com.itextpdf.text.pdf.ColumnText.showTextAligned(content, Element.ALIGN_RIGHT, separator, x1, y1, 0);

        y1 = document.bottom() - 7f;

        com.itextpdf.text.pdf.ColumnText.showTextAligned(content, Element.ALIGN_RIGHT, separator, x1, y1, 0);

        y1 = document.bottom() - 8f;

        com.itextpdf.text.pdf.ColumnText.showTextAligned(content, Element.ALIGN_RIGHT, separator, x1, y1, 0);

        // Raised after drawing, so the next page start prints the next number.
        pageNumber++;

    }
}
