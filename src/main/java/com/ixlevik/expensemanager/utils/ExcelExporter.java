/*
 * Builds a spreadsheet report of transactions with the JExcelApi library, and can open such a file
 * in another app. buildReport first loads the currency symbol preference into a static field. It
 * then sums income and expense over the list and writes a header block plus one row per record
 * through writeRow, which reads that same field. So writeRow gives correct amounts only after
 * buildReport has set it. The finished workbook stays in the app's external files directory, and
 * its bytes are copied to a URI the caller supplies by way of readFileBytes.
 */
package com.ixlevik.expensemanager.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import app.model.TransactionRecord;

import androidx.core.content.ContextCompat;

import com.ixlevik.expensemanager.R;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class ExcelExporter implements DateFormats {
    /**
     * Overwritten by each buildReport call and read by writeRow; it is empty until the first
     * report is built.
     */
    private static String currencySymbol ="";
    /**
     * Opens a file in an app that handles the Excel type through a content URI.
     * FileProvider.getUriForFile needs a provider registered under the package name plus
     * ".provider" whose paths cover the file's folder. If no app accepts the intent, a short toast
     * is shown instead.
     */
    static void openExcelFile(Context context, File file)
    {

        Uri uri = androidx.core.content.FileProvider.getUriForFile(context,context.getPackageName()+".provider", file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.ms-excel");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // addFlags keeps the flags set before, so all three are in effect here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Without this grant the receiving app could not read the content URI, since the file lies
        // in this app's storage.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION );
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context,context.getString(R.string.no_application_available_to_view_excel), Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Fills columns 0 to 5 of one row: date, category, localized type label, payment type, note
     * and signed amount. Example: an EXPENSE of "12.5" with symbol "$" gives "-$" followed by
     * formatDecimal of 12.5; any other type gets no sign.
     */
    private static void writeRow(WritableSheet sheet, int rowIndex,TransactionRecord transactionRecord,Context context) throws RowsExceededException, WriteException {

        // getType holds the transaction kind such as "EXPENSE" or "INCOME", and getAmount holds
        // the numeric amount text.
        String trType = transactionRecord.getType();
        String payType = transactionRecord.getPayType();
        String typeLabel = ExpenseUtils.getTypeLabel(context, trType);


        sheet.addCell(new Label(0, rowIndex, transactionRecord.getFullDate()));
        sheet.addCell(new Label(1, rowIndex, transactionRecord.getCategoryName()));
        sheet.addCell(new Label(2, rowIndex, typeLabel));
        sheet.addCell(new Label(3, rowIndex, payType));
        sheet.addCell(new Label(4, rowIndex, transactionRecord.getNote()));
        // Only the exact text "EXPENSE" gets the minus sign, whereas buildReport counts every type
        // other than "INCOME" as an expense.
        if(transactionRecord.getType().equals("EXPENSE")){
            sheet.addCell(new Label(5, rowIndex,"-"+currencySymbol+ExpenseUtils.formatDecimal(Float.parseFloat(transactionRecord.getAmount()))));
        }else{
            sheet.addCell(new Label(5, rowIndex,currencySymbol+ExpenseUtils.formatDecimal(Float.parseFloat(transactionRecord.getAmount()))));
        }

    }

    /**
     * Writes the report to app external storage, copies its bytes to the given URI, and returns
     * the local file; errors are printed, not thrown. An I/O error in writing the workbook, or an
     * error in copying it, gives null.
     */
    public static File buildReport(Context context, ArrayList<TransactionRecord> transactionRecords, String accountName, String accountType, Uri uri, String fileName) {
        WritableSheet sheet;
        int rowIndex;

        SharedPreferences prefs = context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
        // Stored in the static field for writeRow; with no saved symbol, amounts carry no symbol.
        currencySymbol = prefs.getString("pref_currency_symbol","");

        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        // dirs[0] is the primary external files directory of the app.
        File file = new File(dirs[0].getPath() + "/" + fileName);

        // Reverses the caller's list in place, so the caller sees the new order too and rows are
        // written in reversed order; the sums below do not depend on order.
        Collections.reverse(transactionRecords);

        double totalIncome = 0;
        double totalExpenses = 0;
        // Any type other than "INCOME" adds to expenses. Amounts are parsed from text, and a
        // non-numeric amount throws NumberFormatException out of buildReport, since this loop is
        // outside the try blocks.
        for (int transactionRecordIndex = 0; transactionRecordIndex < transactionRecords.size(); transactionRecordIndex++) {
            if (transactionRecords.get(transactionRecordIndex).getType().equals("INCOME")) {
                totalIncome = totalIncome + Double.parseDouble(transactionRecords.get(transactionRecordIndex).getAmount());
            } else {
                totalExpenses = totalExpenses + Double.parseDouble(transactionRecords.get(transactionRecordIndex).getAmount());
            }
        }
        // Example: income 100 and expenses 250 give -150, written at row 5 as "-" plus the symbol
        // plus formatDecimal of 150.
        double totalBalance = totalIncome - totalExpenses;
        WorkbookSettings workbookSettings = new WorkbookSettings();
        String languageCode = ExpenseUtils.getStringPrefWithDefault(context, "pref_selected_language_code", "en");
        // The language comes from the saved language code, "en" when none is set, paired with the
        // country code "EN".
        workbookSettings.setLocale(new Locale(languageCode, "EN"));
        try {
            WritableWorkbook book = Workbook.createWorkbook(file, workbookSettings);
            sheet = book.createSheet(context.getString(R.string.expense_record), 0);

            // Row 0 holds the account type and row 3 the report label and account name. Row 5
            // holds income, expense and balance as label and value pairs in columns 0 to 5. Row 7
            // holds column headers, and transactions start at row 8.
            try {
                sheet.addCell(new Label(0, 0, accountType));
                sheet.addCell(new Label(0, 3, context.getString(R.string.report_for)));
                sheet.addCell(new Label(1, 3, accountName));
                sheet.addCell(new Label(0, 5, context.getString(R.string.label_income)));
                sheet.addCell(new Label(1, 5, currencySymbol + ExpenseUtils.formatDecimal(totalIncome)));
                sheet.addCell(new Label(2, 5, context.getString(R.string.label_expense)));
                sheet.addCell(new Label(3, 5, currencySymbol + ExpenseUtils.formatDecimal(totalExpenses)));
                sheet.addCell(new Label(4, 5, context.getString(R.string.label_balance)));
                if (totalBalance < 0) {
                    sheet.addCell(new Label(5, 5, "-" + currencySymbol + ExpenseUtils.formatDecimal(Math.abs(totalBalance))));
                } else {
                    sheet.addCell(new Label(5, 5, currencySymbol + ExpenseUtils.formatDecimal(totalBalance)));

                }
                sheet.addCell(new Label(0, 7, context.getString(R.string.date)));
                sheet.addCell(new Label(1, 7, context.getString(R.string.category)));
                sheet.addCell(new Label(2, 7, context.getString(R.string.transaction_type)));
                sheet.addCell(new Label(3, 7, context.getString(R.string.payment_type)));
                sheet.addCell(new Label(4, 7, context.getString(R.string.notes)));

                sheet.addCell(new Label(5, 7, context.getString(R.string.amount)));
                // Example: three records fill rows 8, 9 and 10.
                rowIndex = 8;
                for (int transactionRecordIndex = 0; transactionRecordIndex < transactionRecords.size(); transactionRecordIndex++) {
                    writeRow(sheet, rowIndex, transactionRecords.get(transactionRecordIndex),context);
                    rowIndex++;
                }
            } catch (WriteException e) {
                e.printStackTrace();

            }
            // write must come before close; an IOException from either returns null before
            // anything is copied to the URI.
            book.write();

            try {
                book.close();
            } catch (WriteException e) {
                e.printStackTrace();
            }

        } catch (IOException io) {
            io.printStackTrace();
            return null;
        }
        try {
            // Opens the destination URI for writing through the content resolver; a null
            // descriptor skips the copy but still returns the local file.
            ParcelFileDescriptor pfd = context.getContentResolver().
                    openFileDescriptor(uri, "w");
            if (pfd != null) {
                // Closing the stream also closes the descriptor, on every path.
                try (FileOutputStream fileOutputStream = new ParcelFileDescriptor.AutoCloseOutputStream(pfd)) {
                    byte[] fileBytes = readFileBytes(file);
                    fileOutputStream.write(fileBytes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }




    /**
     * Reads the whole file into an array sized by file.length(), cast to int. The first read may
     * return fewer bytes, so the loop reads the rest through tmpBuff and copies each chunk to
     * offset size - remain. On IOException the trace is printed and the array is returned as far
     * as it was filled, with zeros after.
     */
    private static byte[] readFileBytes(File file) {
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        byte[] tmpBuff = new byte[size];
        try (FileInputStream fis = new FileInputStream(file)) {
            int read = fis.read(bytes, 0, size);
            if (read < size) {
                int remain = size - read;
                while (remain > 0) {
                    read = fis.read(tmpBuff, 0, remain);
                    System.arraycopy(tmpBuff, 0, bytes, size - remain, read);
                    remain -= read;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

}
