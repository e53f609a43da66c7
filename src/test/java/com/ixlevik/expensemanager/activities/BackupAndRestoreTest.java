/*
 * Exercises the backup-and-restore screen against a local DropboxStubServer that serves a
 * temporary folder. The pref_dropbox_server preference points the app at that server on loopback.
 * AsyncTask work runs inline, and linking goes through the SDK's AuthActivity using a redirect
 * built in the test. Each test links, backs up, lists, restores, deletes or unlinks through the
 * UI, then checks the dialog messages, the files in the folder, the list rows or the saved
 * preferences. setUp must run before any helper, because open() relies on the MainActivity it
 * builds.
 */
package com.ixlevik.expensemanager.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.DatabaseHelper;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import dropboxstub.DropboxStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BackupAndRestoreTest {

    /**
     * JUnit deletes this folder after each test, so every test starts with an empty remote store.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private DropboxStubServer server;
    private File dropbox;
    private MainActivity main;
    private ActivityController<Backup_And_Restore_Activity> screen;

    @Before
    public void setUp() throws Exception {
        dropbox = tmp.newFolder("dropbox");
        // Port 0 lets the server pick a free port, which getPort() reports once it has started.
        server = new DropboxStubServer(dropbox, 0);
        server.start();
        // The preference holds a "host:port" pair, where the host is the loopback address and the
        // port is the one the server received.
        ExpenseUtils.setStringPref(app, "pref_dropbox_server",
                InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort());
        // Runs AsyncTask background work at once on the calling thread. The idle() calls that
        // follow then deliver any results posted to the main looper, so each click has fully
        // finished before the assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // AuthActivity.result is static, so it is cleared to keep one test's sign-in from reaching
        // the next test.
        AuthActivity.result = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drawer → Backup & Restore. */
    private Backup_And_Restore_Activity open() {
        main.findViewById(R.id.layBackupRestore).performClick();
        screen = Robolectric.buildActivity(Backup_And_Restore_Activity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // Lets the work the screen posts while resuming, such as loading the backup list, run
        // before the caller looks at it.
        idle();
        return screen.get();
    }

    private Button link() {
        return screen.get().findViewById(R.id.buttonLink);
    }

    /** Link: the SDK's AuthActivity is handed the redirect the sign-in page would give. */
    private Backup_And_Restore_Activity linked() {
        open();
        link().performClick();
        Intent auth = shadowOf(screen.get()).getNextStartedActivity();
        // Paused the way it would be while sign-in is in front; resuming it later is when the
        // screen reads the sign-in result.
        screen.pause();
        ActivityController<AuthActivity> c = Robolectric.buildActivity(AuthActivity.class, auth).setup();
        idle();
        // AuthActivity opens a sign-in URI carrying a state parameter. The redirect below copies
        // that state so that it matches the request.
        String state = shadowOf(c.get()).getNextStartedActivity().getData().getQueryParameter("state");
        // newIntent hands the redirect to AuthActivity as the system would when returning to the
        // app, and resuming it lets AuthActivity process that intent.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-YOUR_DROPBOX_APP_KEY://1/connect?oauth_token=oauth2:"
                + "&oauth_token_secret=token&uid=1&state=" + state)));
        c.resume();
        idle();
        screen.resume();
        idle();
        return screen.get();
    }

    /** The messages of the dialogs shown, progress dialogs left out. */
    private static List<String> messages() {
        List<String> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // ProgressDialog is a subclass of AlertDialog, so it has to be excluded explicitly to
            // keep spinners out of the list.
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
                out.add(shadowOf((AlertDialog) d).getMessage().toString());
            }
        }
        return out;
    }

    private static String message() {
        List<String> all = messages();
        // Returns the newest message and throws if no alert dialog has been shown.
        return all.get(all.size() - 1);
    }

    private ListView list() {
        return screen.get().findViewById(R.id.listView1);
    }

    /** Clicks a view of a backup row and confirms the dialog it opens. */
    private void confirmOnRow(int position, int viewId) {
        // The row view is rendered fresh from the adapter and the child is clicked. The idle()
        // before confirming lets the confirmation dialog appear.
        list().getAdapter().getView(position, null, list()).findViewById(viewId).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String name(String date) {
        // Backup names are app_name2, then "_4_", then a year_month_day_hhmmss stamp, then ".zip",
        // which is the shape both the listing and the upload check expect.
        return app.getString(R.string.app_name2) + "_4_" + date + ".zip";
    }

    @Test
    public void linkShowsTheLinkedStateAndLoadsTheList() {
        linked();
        assertEquals(app.getString(R.string.unlink_dropbox), link().getText().toString());
        assertTrue(screen.get().findViewById(R.id.buttonBackup).isEnabled());
        assertEquals(0, list().getAdapter().getCount());
        // The no-backups message reuses the text view that otherwise says no account is linked.
        assertEquals(app.getString(R.string.msgNoDropboxBackupFilesFound),
                ((TextView) screen.get().findViewById(R.id.textViewNoAccountLinked)).getText().toString());
    }

    @Test
    public void backupUploadsAZippedCopyOfTheDatabase() throws Exception {
        linked().findViewById(R.id.buttonBackup).performClick();
        idle();
        assertEquals(app.getString(R.string.Backupfileuploadsucess), message());
        File[] files = dropbox.listFiles();
        assertEquals(1, files.length);
        // The uploaded name must match that pattern: a four-digit year, a two-digit month and day,
        // then six digits of time.
        assertTrue(files[0].getName().matches(app.getString(R.string.app_name2) + "_4_\\d{4}_\\d\\d_\\d\\d_\\d{6}\\.zip"));
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(files[0]))) {
            // The zip holds a single entry with a .txt name, whose bytes must equal the live
            // database file exactly.
            assertEquals("expense_manager_Database_Backup.txt", zip.getNextEntry().getName());
            assertArrayEquals(Files.readAllBytes(app.getDatabasePath("expense_manager.sqlite").toPath()), zip.readAllBytes());
        }
        // After a successful upload the screen reloads the list from the server, so it now shows
        // one row.
        assertEquals(1, list().getAdapter().getCount());
    }

    @Test
    public void backupWithoutADatabaseUploadsNothingAndFails() {
        linked();
        // Without a database file the backup fails with a message and nothing reaches the folder.
        app.getDatabasePath("expense_manager.sqlite").delete();
        screen.get().findViewById(R.id.buttonBackup).performClick();
        idle();
        assertEquals(app.getString(R.string.UnableTotakebackup), message());
        assertEquals(0, dropbox.list().length);
    }

    @Test
    public void listShowsBackupsNewestFirstDatedFromTheirNames() throws Exception {
        new File(dropbox, name("2024_03_05_142530")).createNewFile();
        new File(dropbox, name("2025_01_02_030405")).createNewFile();
        linked();
        String prefix = app.getString(R.string.app_name) + ": ";
        // Row 0 is the file with the later stamp. Its title is app_name, then ": ", then the stamp
        // reordered to day-month-year with the time split by colons.
        assertEquals(prefix + "02-01-2025 03:04:05", title(0));
        assertEquals(prefix + "05-03-2024 14:25:30", title(1));
    }

    private String title(int position) {
        return ((TextView) list().getAdapter().getView(position, null, list()).findViewById(R.id.textView1))
                .getText().toString();
    }

    @Test
    public void restoreReplacesTheDatabaseAndChecksTheActiveAccount() throws Exception {
        DatabaseHelper db = new DatabaseHelper(app);
        db.insertTransaction("CASH", LocalDate.now().toString(), "lunch", "42", "EXPENSE", "1", "1");
        // Zips the database while it holds the 42 expense, so the backup is a snapshot that
        // contains that row.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dropbox, name("2024_03_05_142530"))))) {
            zip.putNextEntry(new ZipEntry("expense_manager_Database_Backup.txt"));
            zip.write(Files.readAllBytes(app.getDatabasePath("expense_manager.sqlite").toPath()));
        }
        // The live database then moves away from the snapshot: the row is removed, a second
        // account is added, and that account is made active. Only a real restore can bring the row
        // back.
        db.deleteTransactionsByAccount("1");
        db.insertAccount("Work");
        ExpenseUtils.setStringPref(app, "pref_acc_id", "2");
        ExpenseUtils.setStringPref(app, "pref_acc_name", "Work");

        linked();
        confirmOnRow(0, R.id.buttonRestore);
        // After the restore the active account preferences point to account "1", named "Personal",
        // instead of the "Work" account set above.
        assertEquals("1", ExpenseUtils.getStringPref(app, "pref_acc_id"));
        assertEquals("Personal", ExpenseUtils.getStringPref(app, "pref_acc_name"));
        assertTrue(screen.get().isFinishing());
        // The screen finishes and starts home. Building MainActivity from that intent shows that
        // the restored row counts toward the expense total again.
        Intent home = shadowOf(screen.get()).getNextStartedActivity();
        MainActivity restored = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        idle();
        assertTrue(((TextView) restored.findViewById(R.id.textViewExpenseAmount)).getText().toString().endsWith("42.0"));
    }

    @Test
    public void deleteRemovesTheBackupFromDropboxAndTheList() throws Exception {
        new File(dropbox, name("2024_03_05_142530")).createNewFile();
        linked();
        confirmOnRow(0, R.id.imageViewDelete);
        assertEquals(app.getString(R.string.Backupdeletesuccess), message());
        assertEquals(0, dropbox.list().length);
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void unlinkStaysUnlinkedOnTheNextResume() {
        linked();
        // A second click on the same button unlinks, and the unlinked state must survive a pause
        // and resume.
        link().performClick();
        assertEquals(app.getString(R.string.UnlinkedSucess), message());
        screen.pause().resume();
        idle();
        assertEquals(app.getString(R.string.link_dropbox), link().getText().toString());
        // Once unlinked, the screen never sets an adapter on the list, so it stays null.
        assertNull(list().getAdapter());
    }

    @Test
    public void offlineTheScreenSaysSoAndLinkStartsNoSignIn() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the offline message appears once on opening and again on Link,
        // and no sign-in activity is started, which gives exactly two messages.
        shadowOf(cm).setActiveNetworkInfo(null);
        open();
        link().performClick();
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        String offline = app.getString(R.string.InterconnOffline);
        assertEquals(List.of(offline, offline), messages());
    }

    @Test
    public void restoringABackupThatHoldsNoDatabaseFails() throws Exception {
        // An empty file is not a zip that holds the database, so the restore reports failure.
        new File(dropbox, name("2024_03_05_142530")).createNewFile();
        linked();
        confirmOnRow(0, R.id.buttonRestore);
        assertEquals(app.getString(R.string.Backuprestorationfailed), message());
    }

    @Test
    public void restoringABackupThatIsGoneFails() throws Exception {
        File backup = new File(dropbox, name("2024_03_05_142530"));
        backup.createNewFile();
        linked();
        // The file is removed from the server after it has been listed, so the download fails and
        // the restore reports failure.
        backup.delete();
        confirmOnRow(0, R.id.buttonRestore);
        assertEquals(app.getString(R.string.Backuprestorationfailed), message());
    }
}
