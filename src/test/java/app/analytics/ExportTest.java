/*
 * Checks exporting the shown transactions to PDF and to an Excel sheet through the activity's
 * menu, using the screen helpers of AnalyticsTest. Each export picks a menu item, answers the
 * system document picker with a local file Uri, lets the main looper run, and then reads the
 * written files back with iText and JExcelAPI. After writing, an alert offers to open the file
 * (positive button) or mail it (negative button). Both go through a content Uri for a file under
 * the suggested name in the app's external files directory. A period with nothing to export must
 * instead end in a no-record message.
 */
package app.analytics;

import static app.analytics.AnalyticsTest.click;
import static app.analytics.AnalyticsTest.idle;
import static app.analytics.AnalyticsTest.iso;
import static app.analytics.AnalyticsTest.openAnalytics;
import static app.analytics.AnalyticsTest.pick;
import static app.analytics.AnalyticsTest.tab;
import static app.analytics.AnalyticsTest.totals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {

    /** Picks the menu item, answers the document picker with a file and returns the suggested name, checked to fit the type. */
    private static String export(FragmentActivity act, int item, File picked) {
        // Starting the picker is recorded in both of the shadow's started-activity queues, so the
        // result request and the plain intent are both taken here; the plain one must be a
        // create-document request.
        shadowOf(act).clickMenuItem(item);
        ShadowActivity.IntentForResult request = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(act).getNextStartedActivity().getAction());
        // Answers the way the picker would, with the chosen file as data; the idle lets the export
        // write the file and show its follow-up dialog.
        shadowOf(act).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        // EXTRA_TITLE is the file name suggested to the picker, and it also names the file that
        // the open and mail intents point to.
        String name = request.intent.getStringExtra(Intent.EXTRA_TITLE);
        assertTrue(name, name.endsWith(item == R.id.action_pdf ? ".pdf" : ".xls"));
        return name;
    }

    @Test
    public void pdfAndXlsHoldTheShownRowsAndAreOfferedToOpenAndEmail() throws Exception {
        // On the 15th, income 100 and expenses of 30 and 20 give a balance of 50.
        FragmentActivity act = openAnalytics();
        View daily = tab(act, 0);
        click(daily, R.id.textViewDateText);
        pick(15);
        File dir = act.getExternalFilesDir(null);

        File pdf = new File(dir, "picked.pdf");
        String name = export(act, R.id.action_pdf, pdf);
        AlertDialog created = ShadowAlertDialog.getLatestAlertDialog();
        created.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals("application/pdf", open.getType());
        // The Uri reaches the file by the suggested name, not by the picked one, so both files are
        // read and checked below.
        assertEquals("content://com.ixlevik.expensemanager.provider/external_files/" + name, open.getData().toString());
        for (File f : new File[]{pdf, new File(dir, name)}) {
            PdfReader reader = new PdfReader(f.getPath());
            String text = "";
            // iText numbers pages from 1; the text of every page is joined before searching.
            for (int p = 1; p <= reader.getNumberOfPages(); p++) text += PdfTextExtractor.getTextFromPage(reader, p) + "\n";
            for (String s : new String[]{"Income:  $100.0 Expense:  $50.0 Balance:  $50.0", "Merchandise Cash salary $100.0",
                    "Food Cash lunch $30.0", "Transport Cheque taxi $20.0"}) {
                assertTrue(text, text.contains(s));
            }
            // Page 1 must carry an XObject (an image or a form) and a font whose base name
            // contains DejaVuSans.
            PdfDictionary resources = reader.getPageN(1).getAsDict(PdfName.RESOURCES);
            assertNotNull(resources.getAsDict(PdfName.XOBJECT));
            String fonts = "";
            for (PdfName key : resources.getAsDict(PdfName.FONT).getKeys()) fonts += resources.getAsDict(PdfName.FONT).getAsDict(key).get(PdfName.BASEFONT);
            assertTrue(fonts, fonts.contains("DejaVuSans"));
        }

        File xls = new File(dir, "picked.xls");
        name = export(act, R.id.action_xls, xls);
        created = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button mails the sheet. The started intent wraps the send intent in
        // EXTRA_INTENT, as a chooser does, and that inner intent streams the same content Uri.
        created.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent mail = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.ixlevik.expensemanager.provider/external_files/" + name, mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        for (File f : new File[]{xls, new File(dir, name)}) {
            Sheet sheet = Workbook.getWorkbook(f).getSheet(0);
            // jxl counts from 0. Row 5 holds the totals in columns 1, 3 and 5, and the
            // transactions start at row 8, so three of them end the sheet at 11 rows.
            assertEquals("$100.0 $50.0 $50.0", sheet.getCell(1, 5).getContents() + " " + sheet.getCell(3, 5).getContents() + " " + sheet.getCell(5, 5).getContents());
            assertEquals(11, sheet.getRows());
            String rows = "";
            // Columns 3 to 5 give mode, note and amount; in the sheet, expenses carry a minus sign
            // that the PDF rows do not show.
            for (int r = 8; r < 11; r++) rows += sheet.getCell(3, r).getContents() + sheet.getCell(4, r).getContents() + sheet.getCell(5, r).getContents() + " ";
            assertTrue(rows, rows.contains("Cashsalary$100.0") && rows.contains("Cashlunch-$30.0") && rows.contains("Chequetaxi-$20.0"));
        }
        // After these successful exports, no alert that is still showing may carry the no-record
        // message.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertTrue(!(d instanceof AlertDialog) || !d.isShowing() || shadowOf((AlertDialog) d).getMessage() == null
                    || !shadowOf((AlertDialog) d).getMessage().toString().equals(act.getString(R.string.label_no_record_found)));
        }
    }

    /** Sums of cents and amounts read as float show rounded to cents on screen, in the PDF and in the sheet. */
    @Test
    public void amountsWithCentsReadRoundedToCents() throws Exception {
        FragmentActivity act = openAnalytics();
        DatabaseHelper db = new DatabaseHelper(act);
        // Five account-1 rows on the 16th: income 250.75 and expenses 42.30 + 18.50 + 65 + 120 =
        // 245.8, giving a balance of 4.95. The expected text shows every sum cut to its cents.
        db.insertTransaction("BANK TRANSFER", iso(16), "refund", "250.75", "INCOME", "10", "1");
        db.insertTransaction("CASH", iso(16), "groceries", "42.30", "EXPENSE", "4", "1");
        db.insertTransaction("CREDIT CARD", iso(16), "book", "18.50", "EXPENSE", "16", "1");
        db.insertTransaction("CASH", iso(16), "market", "65", "EXPENSE", "4", "1");
        db.insertTransaction("CREDIT CARD", iso(16), "shoes", "120", "EXPENSE", "16", "1");
        View daily = tab(act, 0);
        click(daily, R.id.textViewDateText);
        pick(16);
        assertEquals("$250.75 $245.8 $4.95", totals(daily));

        File pdf = new File(act.getExternalFilesDir(null), "cents.pdf");
        export(act, R.id.action_pdf, pdf);
        PdfReader reader = new PdfReader(pdf.getPath());
        String text = PdfTextExtractor.getTextFromPage(reader, 1) + PdfTextExtractor.getTextFromPage(reader, 2);
        // Category 4's two rows, 42.30 and 65, add up to 107.3 on a Food line with 0.0 income; the
        // text of pages 1 and 2 is joined before searching.
        assertTrue(text, text.contains("Food 2 transactions $0.0 $107.3\n") && text.contains("Food Cash groceries $42.3\n"));
        File xls = new File(act.getExternalFilesDir(null), "cents.xls");
        export(act, R.id.action_xls, xls);
        Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
        String rows = "";
        // Rows 8 to 12 are the five transactions, and column 5 holds their signed amounts.
        for (int r = 8; r < 13; r++) rows += sheet.getCell(5, r).getContents() + " ";
        assertTrue(rows, rows.contains("-$42.3 ") && rows.contains("$250.75 ") && rows.contains("-$18.5 "));
    }

    @Test
    public void anEmptyPeriodSaysNoRecordWasFound() throws Exception {
        FragmentActivity act = openAnalytics();
        // Each of the three tabs is exported in both formats with no rows to show. The picker
        // still runs, and the outcome is an alert carrying the no-record message.
        for (int page = 0; page < 3; page++) {
            View v = tab(act, page);
            if (page == 2) {
                // The third tab's period is set in a range dialog, picking day 1 as start and day
                // 2 as end.
                click(v, R.id.layEditDates);
                Dialog range = ShadowDialog.getLatestDialog();
                range.findViewById(R.id.layStartDate).performClick();
                pick(1);
                range.findViewById(R.id.layEndDate).performClick();
                pick(2);
                range.findViewById(R.id.textViewSave).performClick();
            }
            for (int item : new int[]{R.id.action_pdf, R.id.action_xls}) {
                export(act, item, new File(act.getCacheDir(), "none"));
                AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals(act.getString(R.string.label_no_record_found), shadowOf(message).getMessage().toString());
                message.dismiss();
            }
        }
    }
}
