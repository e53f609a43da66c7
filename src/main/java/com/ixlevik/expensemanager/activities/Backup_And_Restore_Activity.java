/*
 * Lets the user link a Dropbox account, upload a zipped copy of the app's SQLite database to the
 * root of that account, and list the backups already stored there. onResume takes the access token
 * from private preferences, or from the SDK after a sign-in, and builds the shared client once. It
 * then refreshes the buttons, which starts the background listing task. The backup button runs the
 * upload task: it copies the database, zips the copy into app external storage, deletes the copy,
 * uploads the zip, deletes the zip and reloads the list. The three File fields and the zip name
 * are fixed in onCreate, so every backup made in one activity instance has the same name and
 * overwrites the earlier one.
 */
package com.ixlevik.expensemanager.activities;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.adapter.BackupListAdapter;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.WriteMode;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.DateFormats;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import org.apache.commons.io.FileUtils;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves as the click listener for both buttons; onClick tells them apart by view id.
 */
public class Backup_And_Restore_Activity extends AppCompatActivity 
implements View.OnClickListener, DateFormats {

    ListView listView;
    Button linkButton;
    Button backupButton;
    TextView noAccountText;
    /**
     * Replaced with a new empty list before each listing, then filled with the listed entries,
     * which are reversed in place and handed to the adapter.
     */
    List<Metadata> backupEntries = new ArrayList<Metadata>();
    
    
     /**
      * Null means no account is linked. It is built only by initDropboxClient and set back to null
      * only by unlinkDropbox; both background tasks dereference it.
      */
     private   DbxClientV2 dropboxClient;
     /**
      * Private preferences file that holds the access token under "PREF_DROPBOX_ACCESS_TOKEN";
      * clearDropboxPrefs empties the same file.
      */
     SharedPreferences prefs;
     /**
      * Used both as the OAuth app key when sign-in starts and as the client identifier in the
      * request config.
      */
     private   String appKey = "YOUR_DROPBOX_APP_KEY";
     private   String prefsName = "DROPBOX_PREF";
     
     /**
      * All three are set in onCreate: the database, its plain copy in the database directory, and
      * the timestamped zip in external files storage.
      */
     File backupFile, dbFile, zipFile;
     
     private AdView adView;
   
    /**
     * The ad view stays in its layout visibility until an ad has actually loaded, and only then is
     * it shown.
     */
    private void initAds() {

        AdRequest adRequest = new AdRequest.Builder().build();

        adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Clears every key in the Dropbox preferences file, not just the token; apply() writes to disk
     * asynchronously.
     */
    private void clearDropboxPrefs() {
        SharedPreferences.Editor editor = getSharedPreferences(prefsName, MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
        
    }

    /**
     * Returns false instead of throwing, so the upload task can chain it with the zip step using
     * &&.
     */
    private boolean copyDatabaseToBackupFile() {

        try {
            FileUtils.copyFile(dbFile, backupFile);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The zero-padded, fixed-width pattern makes names sort by time as plain strings; a time of
     * 21:05:07 adds "210507" after the underscore-separated year, month and day.
     */
    private String getTimestamp() {
        Calendar currentTime = Calendar.getInstance();
        System.out.println("Current time => " + currentTime.getTime());
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.ENGLISH);
        return date_format.format(currentTime.getTime());
    }

    /**
     * The client is cleared before the preferences so that onResume finds neither a client nor a
     * stored token and does not rebuild the link.
     */
    private void unlinkDropbox() {
        dropboxClient = null;
        // The SDK keeps the token of the last sign-in; dropped so the next resume does not link again.
        AuthActivity.result = null;
        clearDropboxPrefs();
        updateDropboxUi(false);
        ExpenseUtils.showMessageDialog(this, getResources().getString(R.string.UnlinkedSucess));
    }

    /**
     * In both states the "no files" or "not linked" text is made visible first. In the linked
     * state the listing task started here hides it again if it finds entries.
     */
    private void updateDropboxUi(boolean linked) {
        noAccountText.setVisibility(View.VISIBLE);
        if (linked) {
            linkButton.setText(getResources().getString(R.string.unlink_dropbox));
            linkButton.setEnabled(true);
            backupButton.setEnabled(true);
            linkButton.setAlpha(1);
            backupButton.setAlpha(1);
            noAccountText.setText(getString(R.string.msgNoDropboxBackupFilesFound));

            new LoadBackupListTask().execute("");
        }

        else {
            linkButton.setText(getResources().getString(R.string.link_dropbox));
            linkButton.setEnabled(true);
            backupButton.setEnabled(false);
            linkButton.setAlpha(1);
            backupButton.setAlpha(0.5f);
            listView.setAdapter(null);
            noAccountText.setText(getString(R.string.msgNoDropBoxLinked));
        }

    }

    /**
     * Must run before setContentView in onCreate for the theme to take effect. Each check is
     * independent, and a stored number outside 0 to 23 leaves the activity's default theme in
     * place.
     */
    private void applyThemeFromPrefs() {
        int theme_num = ExpenseUtils.getIntPref(this, "pref_selected_app_color_number", 0);
        if (theme_num == 0) {
            setTheme(R.style.AppThemeForAll);
        }
        if (theme_num == 1) {
            setTheme(R.style.AppThemeForAll1);
        }
        if (theme_num == 2) {
            setTheme(R.style.AppThemeForAll2);
        }
        if (theme_num == 3) {
            setTheme(R.style.AppThemeForAll3);
        }
        if (theme_num == 4) {
            setTheme(R.style.AppThemeForAll4);
        }
        if (theme_num == 5) {
            setTheme(R.style.AppThemeForAll5);
        }
        if (theme_num == 6) {
            setTheme(R.style.AppThemeForAll6);
        }
        if (theme_num == 7) {
            setTheme(R.style.AppThemeForAll7);
        }
        if (theme_num == 8) {
            setTheme(R.style.AppThemeForAll8);
        }
        if (theme_num == 9) {
            setTheme(R.style.AppThemeForAll9);
        }
        if (theme_num == 10) {
            setTheme(R.style.AppThemeForAll10);
        }
        if (theme_num == 11) {
            setTheme(R.style.AppThemeForAll11);
        }
        if (theme_num == 12) {
            setTheme(R.style.AppThemeForAll12);
        }
        if (theme_num == 13) {
            setTheme(R.style.AppThemeForAll13);
        }
        if (theme_num == 14) {
            setTheme(R.style.AppThemeForAll14);
        }
        if (theme_num == 15) {
            setTheme(R.style.AppThemeForAll15);
        }
        if (theme_num == 16) {
            setTheme(R.style.AppThemeForAll16);
        }
        if (theme_num == 17) {
            setTheme(R.style.AppThemeForAll17);
        }
        if (theme_num == 18) {
            setTheme(R.style.AppThemeForAll18);
        }
        if (theme_num == 19) {
            setTheme(R.style.AppThemeForAll19);
        }
        if (theme_num == 20) {
            setTheme(R.style.AppThemeForAll20);
        }
        if (theme_num == 21) {
            setTheme(R.style.AppThemeForAll21);
        }
        if (theme_num == 22) {
            setTheme(R.style.AppThemeForAll22);
        }
        if (theme_num == 23) {
            setTheme(R.style.AppThemeForAll23);
        }
    }

    
    
    /**
     * Runs the copy, zip and upload steps off the UI thread. A null result, with or without a
     * stored error, is reported as a failed backup.
     */
    private class BackupUploadTask extends AsyncTask<String, Void, FileMetadata> {

        private ProgressDialog progressDialog;
        /**
         * Holds an upload or read failure for onPostExecute; copy and zip failures leave it null.
         */
        private Exception error;

        
        @Override
        protected FileMetadata doInBackground(String... params) {

            // Short-circuit: if the copy fails, compressToZip is never called.
            boolean zipped = copyDatabaseToBackupFile()
                    && compressToZip(backupFile.getAbsolutePath(), zipFile.getAbsolutePath());
            Log.d("CONVERSION", String.valueOf(zipped));
            // The plain copy is deleted whether or not zipping succeeded; delete() returns false
            // if the file does not exist.
            Log.d("CONVERSION", String.valueOf(backupFile.delete()));

            String fileName = zipFile.getName();
            // Upload happens only after the database copy has been zipped and the plain copy
            // deleted, so only the zip leaves the device. If copying or zipping fails nothing is
            // uploaded and the null result ends up as the failure dialog.
            if (!zipped) {
                return null;
            }
            try (FileInputStream in = new FileInputStream(zipFile)) {
                // The file goes into the account root under the zip's own name; with OVERWRITE, an
                // existing file of the same name is replaced instead of causing a conflict error.
                UploadBuilder uploader = dropboxClient.files().uploadBuilder("/" + fileName);
                uploader.withMode(WriteMode.OVERWRITE);
                return uploader.uploadAndFinish(in);
            } catch (DbxException | IOException e) {
                this.error = e;
                return null;
            }

        }

        @Override
        protected void onPostExecute(FileMetadata result) {
            super.onPostExecute(result);

            // A null result with no error is also treated as failure, so every path of
            // doInBackground that returns null shows the same message.
            if ((error != null) || (result == null)) {

                ExpenseUtils.showMessageDialog(Backup_And_Restore_Activity.this,
                        getResources().getString(R.string.UnableTotakebackup));
            }

            else {
                ExpenseUtils.showMessageDialog(Backup_And_Restore_Activity.this,
                        getResources().getString(R.string.Backupfileuploadsucess));

                new LoadBackupListTask().execute("");

            }

            // The zip is removed after every attempt, successful or not. Because its name is fixed
            // in onCreate, a later backup in the same screen recreates it.
            if (zipFile.exists()) {
                Log.d("ZIP FILE DELETED", String.valueOf(zipFile.delete()));
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancelable dialog blocks input until onPostExecute dismisses it, so one upload
            // cannot be started while another is running.
            progressDialog = new ProgressDialog(Backup_And_Restore_Activity.this);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

    }

    
    
    /**
     * Writes a zip with exactly one entry that holds the whole input file, named after its last
     * path segment. Returns true only if every stream step completes.
     */
    private boolean compressToZip(String inputFile, String outputFile) {

        final int BUFFER = 2048;

        try (FileOutputStream dest = new FileOutputStream(outputFile);
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
             FileInputStream fi = new FileInputStream(inputFile);
             BufferedInputStream origin = new BufferedInputStream(fi, BUFFER)) {

            byte data[] = new byte[BUFFER];

            // For a path ending in "databases/expense_manager_Database_Backup.txt", the entry is
            // named "expense_manager_Database_Backup.txt", with no directories inside the zip.
            ZipEntry entry = new ZipEntry(getFileName(inputFile));
            out.putNextEntry(entry);
            int count;

            // Copies in chunks of at most 2048 bytes; read returns -1 at end of file, and count
            // may be smaller than the buffer on the last chunk.
            while ((count = origin.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, count);
            }

            // Closing the zip stream finishes the entry and writes the central directory; all
            // streams are closed on every path. Any exception returns false and may leave a
            // partial zip on disk.
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Splits on "/" and keeps the last piece: "a/b/c.zip" gives "c.zip", a trailing slash in
     * "a/b/" gives "b", and "/" splits to an empty array, which returns "".
     */
    public String getFileName(String inputFile) {
        String[] parts = inputFile.split("/");
        if (parts.length == 0) {
            return "";
        }
        return parts[parts.length - 1];
    }

    
    
    /**
     * Lists one Dropbox folder off the UI thread and shows its entries in the list view.
     */
    private class LoadBackupListTask extends AsyncTask<String, Void, ListFolderResult> {

        private ProgressDialog progressDialog;
        private Exception error;
        private String backupPath = "";

        
        @Override
        protected ListFolderResult doInBackground(String... path) {
            try {
                // Callers pass "", which the Dropbox API treats as the root folder where the
                // upload task writes its zips.
                backupPath = path[0];
                // Only the result of this single listFolder call is shown.
                return dropboxClient.files().listFolder(backupPath);
            } catch (DbxException e) {
                this.error = e;
                return null;
            }

        }

        @Override
        protected void onPostExecute(ListFolderResult result) {
            super.onPostExecute(result);

            // On failure the adapter is left as it was, while backupEntries has already been reset
            // to empty in onPreExecute.
            if (error != null) {
                ExpenseUtils.showMessageDialog(Backup_And_Restore_Activity.this,
                        getResources().getString(R.string.FailedLoadBackupfile));
            }

            else {

                // Show the folder entries in reverse listing order.
                backupEntries = result.getEntries();
                Collections.reverse(backupEntries);
                // The adapter gets the same client so its rows can work against the linked
                // account.
                BackupListAdapter adapter = new BackupListAdapter(Backup_And_Restore_Activity.this, backupEntries,
                        dropboxClient);
                listView.setAdapter(adapter);
                
                // With no entries the fallback text is shown again; otherwise it is hidden so only
                // the list is visible.
                if (backupEntries.size() == 0) {
                    noAccountText.setVisibility(View.VISIBLE);
                    noAccountText.setText(getString(R.string.msgNoDropboxBackupFilesFound));
                }

                else {
                    noAccountText.setVisibility(View.GONE);
                }

                
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Backup_And_Restore_Activity.this);
            progressDialog.setMessage(getString(R.string.loading_data));
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Reset on the UI thread before the background call, so a failed listing leaves an
            // empty list rather than the previous entries.
            backupEntries = new ArrayList<Metadata>();
        }

    }

    /**
     * Does nothing if a client already exists, so a new token takes effect only after
     * unlinkDropbox has set the client back to null.
     */
    public void initDropboxClient(String token) {
        if (dropboxClient == null) {
            DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder(appKey);
            // Uses OkHttp 3 as the HTTP transport for all Dropbox calls made by this client; the setting
            // "pref_dropbox_server" ("host:port", unset by default) sends them over plain HTTP to a stand-in.
            OkHttpClient http = OkHttp3Requestor.defaultOkHttpClient();
            // When this setting is non-empty, every request keeps its path and query but is sent
            // with the http scheme to the host and port given there.
            String server = ExpenseUtils.getStringPref(this, "pref_dropbox_server");
            if (!server.equals("")) {
                // HttpUrl.get throws IllegalArgumentException if the value cannot be parsed;
                // without a port, base.port() is 80, the http default.
                HttpUrl base = HttpUrl.get("http://" + server);
                http = http.newBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder().url(chain.request()
                        .url().newBuilder().scheme("http").host(base.host()).port(base.port()).build()).build())).build();
            }
            // All calls made through this client, including the upload and the folder listing, use
            // this requestor.
            builder.withHttpRequestor(new OkHttp3Requestor(http));
            DbxRequestConfig requestConfig = builder.build();
            dropboxClient = new  DbxClientV2(requestConfig, token);
        }
    }
    
    
    /**
     * Only the two buttons registered in onCreate reach this method; any other id falls to the
     * default case.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.buttonLink:
            // Link with dropbox account if not already linked, otherwise unlink
            if (linkButton.getText().toString().equals(getString(R.string.link_dropbox))) {
                if (ExpenseUtils.isNetworkAvailable(Backup_And_Restore_Activity.this)) {
                    // Leaves this screen for the OAuth flow; the token it yields is read back
                    // through Auth.getOAuth2Token in onResume when the user returns.
                    Auth.startOAuth2Authentication(this, appKey);
                }

                else {
                    ExpenseUtils.showMessageDialog(Backup_And_Restore_Activity.this,
                            getResources().getString(R.string.InterconnOffline));
                }

            }

            else if (linkButton.getText().toString().equals(getString(R.string.unlink_dropbox))) {

                if (ExpenseUtils.isNetworkAvailable(Backup_And_Restore_Activity.this)) {

                    unlinkDropbox();

                }

                else {
                    ExpenseUtils.showMessageDialog(Backup_And_Restore_Activity.this,
                            getResources().getString(R.string.InterconnOffline));
                }

            }
            break;

        case R.id.buttonBackup:

            if (ExpenseUtils.isNetworkAvailable(Backup_And_Restore_Activity.this)) {
                // Started only while online. The button is enabled only in the linked state of
                // updateDropboxUi, in which the client is non-null.
                new BackupUploadTask().execute();
            }

            else {
                ExpenseUtils.showMessageDialog(Backup_And_Restore_Activity.this,
                        getResources().getString(R.string.InterconnOffline));
            }

            break;

        default:
            break;
        }

    }

    /**
     * The theme and the saved locale are applied before setContentView so the inflated views pick
     * them up. Button colours are set from the separate stored colour value.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int selectedColor = ExpenseUtils.getIntPref(this, "pref_selected_app_color",
                ContextCompat.getColor(this, R.color.colorPrimary));

        // Apply theme from saved prefs
        applyThemeFromPrefs();

        ExpenseUtils.applySavedLocale(Backup_And_Restore_Activity.this);
        setContentView(R.layout.backup_and_restore_activity);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.backup_restore));

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        prefs = getSharedPreferences(prefsName, MODE_PRIVATE);

        listView = (ListView) findViewById(R.id.listView1);
        noAccountText = (TextView) findViewById(R.id.textViewNoAccountLinked);
        linkButton = (Button) findViewById(R.id.buttonLink);
        backupButton = (Button) findViewById(R.id.buttonBackup);

        // Set themecolor
        linkButton.setBackgroundColor(selectedColor);
        backupButton.setBackgroundColor(selectedColor);

        linkButton.setOnClickListener(this);
        backupButton.setOnClickListener(this);

        // The plain database copy is placed next to the database in the app's database directory.
        backupFile = getDatabasePath("expense_manager_Database_Backup.txt");

        String filePath = getDatabasePath("expense_manager.sqlite").getPath();

        dbFile = new File(filePath);
        Log.d("DB EXISTS", String.valueOf(dbFile.exists()));

        // The zip name is app_name2, then "_4_", the timestamp and ".zip", and it is fixed for the
        // life of this activity instance.
        String backupZipFileName = getString(R.string.app_name2) + "_4_" + getTimestamp() + ".zip";

        File[] storage = ContextCompat.getExternalFilesDirs(this, null);
        // Uses the first entry of getExternalFilesDirs; the leading separator in the child name
        // still resolves inside that directory.
        zipFile = new File(storage[0], File.separator + backupZipFileName);

        // Ads are requested only when the network is up and the "pref_pro_app_purchased" setting
        // is empty.
        if (ExpenseUtils.isNetworkAvailable(Backup_And_Restore_Activity.this)) {
            if ((ExpenseUtils.getStringPref(this, "pref_pro_app_purchased").equals(""))) {
                initAds();
            }


        }
    }

    @Override
    public void onDestroy() {

        // The ad view is set only when ads were requested in onCreate, hence the null checks here
        // and in onPause and onResume.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        if (adView != null) {

            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }

        // Offline, the token and buttons are left untouched and only the offline message is shown.
        if (!ExpenseUtils.isNetworkAvailable(Backup_And_Restore_Activity.this)) {
            ExpenseUtils.showMessageDialog(Backup_And_Restore_Activity.this,
                    getResources().getString(R.string.InterconnOffline));
        }

        else {
            String token;

            // A stored token wins. Otherwise the SDK's token from the last sign-in is used and
            // saved, so later resumes do not depend on the SDK still holding it.
            if (prefs.getString("PREF_DROPBOX_ACCESS_TOKEN", "").equals("")) {
                token = Auth.getOAuth2Token();

                if (token != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("PREF_DROPBOX_ACCESS_TOKEN", token);
                    editor.apply();
                }

            }

            else {
                token = prefs.getString("PREF_DROPBOX_ACCESS_TOKEN", "");
            }

            // The client is built once. If no token is found it stays null, which puts the screen
            // in its unlinked state.
            if (token != null && dropboxClient == null)

                initDropboxClient(token);

            // Each resume with a linked client starts a new listing, so returning from sign-in or
            // from another screen refreshes the backups.
            updateDropboxUi(dropboxClient != null);

        }
    }
}
