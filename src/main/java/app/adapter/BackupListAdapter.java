/*
 * Lists Dropbox backup files and lets the user restore or delete each one. getView binds one row
 * per Metadata entry, with a date taken from the file name, and wires restore and delete controls.
 * Each control checks connectivity, asks for confirmation, then starts an AsyncTask. RestoreTask
 * downloads the chosen zip to backupFile beside the database and writes each file entry over
 * expense_manager.sqlite. DeleteTask removes the remote file and then the list entry. Both tasks
 * show a non-cancelable progress dialog in onPreExecute, and in onPostExecute their error field
 * decides which message is shown.
 */
package app.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.utils.DateFormats;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BackupListAdapter extends BaseAdapter implements DateFormats {

	/**
	 * Shared by getView and DeleteTask. Entries are removed only on the main thread, after a
	 * remote delete succeeds.
	 */
	private List<Metadata> backups;
	/**
	 * The Dropbox client, called by both tasks from their background threads.
	 */
	private DbxClientV2 backupService;
	private int accentColor;
	/**
	 * The download target. Unzipping writes expense_manager.sqlite into the same directory.
	 */
	private File backupFile;
	private Context context;
	private LayoutInflater inflater;

	/**
	 * getView looks the views up again on every call, even when it reuses this holder.
	 */
	private class BackupViewHolder {
		TextView title;
		Button restoreButton;
		ImageView deleteIcon;
	}

	public BackupListAdapter(Context context, List<Metadata> newBackups, DbxClientV2 backupService) {
		this.backupService = backupService;
		this.backups = newBackups;
		this.accentColor = ExpenseUtils.getIntPref(context, "pref_selected_app_color", ContextCompat.getColor(context, R.color.colorPrimary));

		String path = context.getDatabasePath("expense_manager.sqlite").getPath();
		// Swaps the database file name for the zip name, so the zip sits in the database's own
		// directory.
		path = path.replace("expense_manager.sqlite", "ExpenseManager.zip");

		backupFile = new File(path);

		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * index is a list position. The remote file at that position is deleted only after the user
	 * confirms.
	 */
	private void showDeleteDialog(final int index) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		alertDialogBuilder
				.setMessage(context.getString(R.string.DeleteExpenseRecoed))
				.setPositiveButton(context.getString(R.string.delete),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Runs the remote delete off the main thread; the dialog only
								// starts the task.
								new DeleteTask().execute(index);
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}

	/**
	 * Confirmation comes first because a restore overwrites the local database.
	 */
	private void showRestoreDialog(final FileMetadata source) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		alertDialogBuilder
				.setMessage(context.getString(R.string.ReplaceExpenseRecoed))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new RestoreTask().execute(source);
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}


	@Override
	public int getCount() {
		return backups.size();
	}
	@Override
	public String getItem(int position) {
		return backups.get(position).getName();
	}
	@Override
	public long getItemId(int position) {
		// Every row shares id 0.
		return 0;
	}

	/**
	 * Converts yyyy_MM_dd_HHmmss into dd-MM-yyyy HH:mm:ss. If parsing fails it returns "", and the
	 * row title then ends with ": ".
	 */
	private String formatBackupDate(String date) {

		SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy_MM_dd_HHmmss",Locale.ENGLISH);
		SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss",Locale.ENGLISH);
		String finalDate = "";
		try {
			finalDate = outputFormat.format(inputFormat.parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return finalDate;
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// True only when there is an active network and it reports connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		BackupViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.backup_and_restore_activity_list_items, parent, false);
			holder = new BackupViewHolder();
			// The holder rides in the view tag so that a reused view hands it back.
			convertView.setTag(holder);
		}
		else {
			holder = (BackupViewHolder) convertView.getTag();
		}

		holder.title = convertView.findViewById(R.id.textView1);
		holder.restoreButton = convertView.findViewById(R.id.buttonRestore);
		holder.restoreButton.setBackgroundColor(this.accentColor);

		holder.deleteIcon = convertView.findViewById(R.id.imageViewDelete);
		holder.deleteIcon.setColorFilter(this.accentColor);

		// Listeners read the position from the tapped view's tag at click time.
		holder.deleteIcon.setTag(position);
		holder.restoreButton.setTag(position);

		holder.restoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isNetworkAvailable()) {
					int position = (Integer) view.getTag();
					// Casts the entry to FileMetadata, whose path and revision the download needs.
					showRestoreDialog((FileMetadata) backups.get(position));
				} else {
					ExpenseUtils.showMessageDialog(context, context.getResources().getString(R.string.InterconnOffline));
				}
			}
		});
		holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isNetworkAvailable()) {
					int position = (Integer) view.getTag();
					showDeleteDialog(position);
				} else {
					ExpenseUtils.showMessageDialog(context, context.getResources().getString(R.string.InterconnOffline));
				}
			}
		});

		// Strips slashes, then the app-name prefix and "_", then everything up to the next "_".
		// For a name shaped prefix_part_yyyy_MM_dd_HHmmss.zip, only the timestamp is left. If no
		// "_" remains, indexOf gives -1 and substring(0) keeps the whole text.
		String name = backups.get(position).getName().replace("/", "");

		String fileText = name.replace(context.getString(R.string.app_name2) + "_", "");
		int index = fileText.indexOf("_");
		String date_FormattedInString = fileText.substring(index + 1, fileText.length()).replace(".zip", "");;

		String time = formatBackupDate(date_FormattedInString);
		holder.title.setText(context.getString(R.string.app_name)+": " + time);

		return convertView;
	}

	/*************************** Unzip Backup File ***************************/
	private boolean unzipBackup(String zipFile) {
		// True only when a file entry was written over the database; an empty or non-zip file
		// restores nothing.
		boolean restored = false;
		// Try-with-resources closes both streams even when an exception is thrown. Each file entry
		// is written to the same expense_manager.sqlite path, replacing it, so with several
		// entries the last one wins.
		try (FileInputStream fin = new FileInputStream(zipFile);
			 ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin))) {
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				if (ze.isDirectory()) {
					String dirname = zipFile + "expense_manager.sqlite";
					File f = new File(dirname);
					boolean mkdirs = f.mkdirs();
					Log.d("RESPONSE", String.valueOf(mkdirs));
				} else {
					// The target is the zip's directory, cut after the last "/", plus the fixed
					// database name.
					String path = zipFile.substring(0, zipFile.lastIndexOf("/") + 1)
							+ "expense_manager.sqlite";
					try (FileOutputStream fout = new FileOutputStream(path, false)) {
						int BUFFER_SIZE = 1024;
						byte[] buffer = new byte[BUFFER_SIZE];
						int count;

						// Copies the entry in 1024-byte chunks until read returns -1 at the end of
						// the entry.
						while ((count = zin.read(buffer)) != -1) {
							fout.write(buffer, 0, count);
						}

						// close this ZipEntry
						fout.close();
						zin.closeEntry();
					}
					restored = true;
				}

			}
			// close the ZipInputStream
			zin.close();
			return restored;
		} catch (IOException e) {
			e.printStackTrace();
			// Any I/O failure returns false, even if the database file has already been partly
			// written.
			return false;
		}

	}

	// Restore Task.
	private class RestoreTask extends AsyncTask<FileMetadata, Void, File> {

		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the main thread.
		 */
		private ProgressDialog progressDialog;
		/**
		 * Set on the background thread and read in onPostExecute; AsyncTask runs those two steps
		 * in order.
		 */
		private Exception error;

		@Override
		protected File doInBackground(FileMetadata... params) {
			FileMetadata file = params[0];
			try {

				// Now backupFile is ready to be written to
				backupFile.delete();
				// The download streams straight into fos, which is closed once the download ends.
				try (FileOutputStream fos = new FileOutputStream(backupFile)) {
					// Passing the revision downloads exactly the version that was listed.
					backupService.files().download(file.getPathLower(), file.getRev()).download(fos);
				}

				// The zip is kept when unzipping fails and deleted only after success; a failed
				// unzip is recorded as the error.
				if (backupFile.exists()) {
					boolean unzipped = unzipBackup(backupFile.getAbsolutePath());
					if (unzipped) {
						boolean deleted = backupFile.delete();
						Log.d("ZIP DELETED", String.valueOf(deleted));
					} else {
						error = new IOException("The backup could not be unzipped");
					}
					Log.d("UNZIPPED", "" + unzipped);
				}

				// Returned even when unzipping failed. onPostExecute goes by error, not by this
				// result.
				return backupFile;

			} catch (DbxException | IOException e) {
				error = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(File result) {

			super.onPostExecute(result);

			// Success is judged by the absence of an error; a failed unzip counts as failed.
			if (error == null) {
				ExpenseUtils.ensureActiveAccount(context);
				Toast.makeText(context, context.getResources().getString(R.string.Backuprestoredsuccess),Toast.LENGTH_SHORT).show();
			} else {
				ExpenseUtils.showMessageDialog(context,context.getResources().getString(R.string.Backuprestorationfailed));
			}

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.downloading_file_please_wait));
			// Not cancelable, so the dialog cannot be dismissed while the database is being
			// replaced.
			progressDialog.setCancelable(false);
			progressDialog.show();

		}
	}

	// Delete Task.
	private class DeleteTask extends AsyncTask<Integer, Void, File> {

		private ProgressDialog progressDialog;
		private Exception error;
		/**
		 * Kept so that onPostExecute removes the same entry that was deleted remotely.
		 */
		private int position;

		@Override
		protected File doInBackground(Integer... params) {

			position = params[0];
			try {
				// The remote delete runs first; the local row is removed only when it succeeds, on
				// the main thread in onPostExecute.
				backupService.files().delete(backups.get(position).getPathLower());
				// The returned file is not read; onPostExecute checks error instead.
				return backupFile;
			} catch (DbxException e) {
				error = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(File result) {
			super.onPostExecute(result);
			if (error == null) {
				// Removal happens on the main thread, so backups and the list stay in step. A
				// failed delete keeps the row.
				backups.remove(position);
			}
			// Called in both outcomes so that the list redraws.
			notifyDataSetChanged();
			if (error == null) {
				ExpenseUtils.showMessageDialog(context, context.getResources().getString(R.string.Backupdeletesuccess));
			} else {
				ExpenseUtils.showMessageDialog(context, context.getResources().getString(R.string.Backupdeletionfailed));
			}

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.deleting_file_please_wait));
			progressDialog.setCancelable(false);
			progressDialog.show();

		}
	}

}
