/*
 * Lists archive records in a RecyclerView and lets the user copy an archive file out of
 * app-private storage. onCreateViewHolder inflates a row, and onBindViewHolder hands the list item
 * to ViewHolder.bindItem, which fills the labels and wires the copy button to a new
 * CopyArchiveTask. CopyArchiveTask shows a progress dialog when built, copies the file on a
 * background thread and reports the outcome in a toast. CheckArchiveTask checks an archive against
 * a signature, records failures in the tracing log and colours a given frame green or red. Both
 * tasks are inner classes, so they share the adapter's Context.
 */
package com.evvador.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.database.ArchiveHelper;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.tools.FontManager;
import com.evvador.utility.MyApplication;
import com.draviren.RSASignatureManager;
import com.valnetix.NF525_Operation;
import com.valnetix.TracingDatabaseManager;
import com.valnetix._MainTracingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class ArchiveRecyclerAdapter extends RecyclerView.Adapter<ArchiveRecyclerAdapter.ViewHolder> {
    /**
     * Holds the caller's list itself and reads it by position on every bind and count, so changes
     * to it only show after a notify call on this adapter.
     */
    private ArrayList<ArchiveHelper.ArchiveCursor> archives;
    /**
     * Context used for the icon font, strings, the progress dialog and toasts, both here and
     * inside the inner task classes.
     */
    private Context ctx;

    public static String TAG = "ArchiveRecyclerAdapter";

    public ArchiveRecyclerAdapter(Context ctx, ArrayList<ArchiveHelper.ArchiveCursor> archives) {
        this.archives = archives;
        this.ctx = ctx;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_archive, parent, false);
        // The adapter's own ctx, not the parent's context, is handed to the holder for the icon
        // font.
        return new ViewHolder(ctx, view);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView copyBtn;
        TextView archiveID;
        TextView archivePeriod;
        TextView archiveDate;
        TextView archiveFile;
        TextView syncIcon;
        FrameLayout archiveCheck;

        /**
         * Looks each view up once per holder; the copy and sync labels get the FontAwesome
         * typeface so their text draws as icons.
         */
        ViewHolder(Context ctx, View itemView) {
            super(itemView);

            copyBtn = (TextView) itemView.findViewById(R.id.CopyFile);
            copyBtn.setTypeface(FontManager.getFontAwesome(ctx));
            archiveID = (TextView) itemView.findViewById(R.id.ArchiveId);
            archivePeriod = (TextView) itemView.findViewById(R.id.ArchivePeriod);
            archiveDate = (TextView) itemView.findViewById(R.id.ArchiveDate);
            archiveFile = (TextView) itemView.findViewById(R.id.ArchiveFile);
            syncIcon = (TextView) itemView.findViewById(R.id.SyncIcon);
            syncIcon.setTypeface(FontManager.getFontAwesome(ctx));
        }

        void bindItem(final ArchiveHelper.ArchiveCursor item) {
            // Left-pads the numeric id with zeros to eight characters, so idLine 42 shows as
            // #00000042; longer ids are shown whole, not cut.
            archiveID.setText("#" + StringUtils.leftPad(String.valueOf(item.idLine), 8, '0'));
            archivePeriod.setText(item.period);
            archiveDate.setText(item.date);
            archiveFile.setText(item.file);
            // Visibility is set in both cases because holders are recycled and would otherwise
            // keep the previous row's state.
            syncIcon.setVisibility(item.isSynchronized == 1 ? View.VISIBLE : View.GONE);
            // The listener is replaced on each bind so it captures the item now shown; each tap
            // builds and runs its own task.
            copyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new CopyArchiveTask(item).execute();
                }
            });
        }
    }

    /**
     * Copies one archive file from the app's internal files directory to an archives folder under
     * MyApplication.MAIN_DIRECTORY and reports true on success, false on any I/O failure.
     */
    private class CopyArchiveTask extends AsyncTask<Integer, Void, Boolean> {
        private ArchiveHelper.ArchiveCursor item;
        private ProgressDialog progress;
        private File file;
        private File toFile;

        public CopyArchiveTask(ArchiveHelper.ArchiveCursor item) {
            this.item = item;
            // The dialog is built and shown in the constructor, so the task must be created on the
            // UI thread; onPostExecute dismisses it.
            progress = new ProgressDialog(ctx, ctx.getString(R.string.is_handling));
            progress.show();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            File rootPath = new File(MyApplication.MAIN_DIRECTORY + "/archives");
            // The mkdirs result is not checked; if the folder cannot be made, opening the output
            // stream fails and the task returns false.
            rootPath.mkdirs();

            file = new File(ctx.getFilesDir(), item.file);
            // The copy keeps the source file name; FileOutputStream truncates an existing file of
            // that name, so a repeated copy overwrites it.
            toFile = new File(rootPath, item.file);

            try {
                FileChannel source = new FileInputStream(file).getChannel();
                FileChannel destination = null;
                try {
                    destination = new FileOutputStream(toFile).getChannel();
                    // Asks for the whole source, from offset 0 up to its current size, in one
                    // transfer.
                    source.transferTo(0, source.size(), destination);
                } finally {
                    // Both channels are closed whether or not the transfer threw; the null check
                    // covers an output stream that failed to open.
                    source.close();
                    if (destination != null) {
                        destination.close();
                    }
                }
            } catch (IOException e) {
                // Any IOException, including a missing source file, becomes a false result and is
                // shown as the retry toast.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progress.dismiss();
            if (result) {
                // The toast names the destination path that doInBackground set in toFile.
                Toast.makeText(ctx, ctx.getString(R.string.copy_ok) + " " + toFile.getPath(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ctx, ctx.getString(R.string.error_retry), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Checks an archive against its signature off the UI thread; a null result means the check
     * passed, otherwise the map holds data_1 (the archive name, or empty when the signature could
     * not be read) and data_2 (the failure message).
     */
    private class CheckArchiveTask extends AsyncTask<Integer, Void, HashMap<String, String>> {
        private ArchiveHelper.ArchiveCursor item;
        public static final String TAG = "CheckArchiveTask";
        private FrameLayout archiveCheck;

        public CheckArchiveTask(ArchiveHelper.ArchiveCursor item, FrameLayout archiveCheck) {
            this.item = item;
            this.archiveCheck = archiveCheck;
        }

        @Override
        protected HashMap<String, String> doInBackground(Integer... params) {
            File fileName = new File(ctx.getFilesDir(), item.file);
            File fileSign = new File(ctx.getFilesDir(), "");
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileSign)));
            } catch (FileNotFoundException e) {
                HashMap<String, String> ret = new HashMap<>();
                ret.put("data_1", "");
                ret.put("data_2", "Fichier non trouvé");
                return ret;
            }

            String line;
            StringBuilder sign;
            try {
                sign = new StringBuilder();
                // readLine drops line terminators, so the signature is the concatenation of its
                // lines with no breaks between them.
                while ((line = reader.readLine()) != null) {
                    sign.append(line);
                }
                reader.close();
            } catch (IOException e) {
                HashMap<String, String> ret = new HashMap<>();
                ret.put("data_1", "");
                ret.put("data_2", "Erreur de lecture du fichier");
                return ret;
            }

            try {
                // The reader variable is reused for the archive, which is opened only after the
                // signature was read in full.
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
            } catch (FileNotFoundException e) {
                HashMap<String, String> ret = new HashMap<>();
                ret.put("data_1", item.file);
                ret.put("data_2", "Fichier non trouvé");

                return ret;
            }

            try {
                StringBuilder data = new StringBuilder();
                // The archive text is joined the same way, without line breaks, before it is
                // passed to verify.
                while ((line = reader.readLine()) != null) {
                    data.append(line);
                }
                reader.close();

                // A false result from verify is reported as an integrity error, not a read error.
                if (!RSASignatureManager.verify(ctx, sign.toString(), data.toString())) {
                    HashMap<String, String> ret = new HashMap<>();
                    ret.put("data_1", item.file);
                    ret.put("data_2", "Erreur d'intégrité du fichier");
                    return ret;
                }
            } catch (IOException e) {
                HashMap<String, String> ret = new HashMap<>();
                ret.put("data_1", item.file);
                ret.put("data_2", "Erreur de lecture du fichier");
                return ret;
            }

            // Null tells onPostExecute that the signature matched.
            return null;
        }

        @Override
        protected void onPostExecute(HashMap<String, String> result) {
            // Only failures are recorded, as tracing operation AUDIT_INTEGRITY_DEFAULT with the
            // result map. A passing check leaves no trace entry.
            if (result != null) {
                _MainTracingManager.getInstance(ctx).addOperation(ctx, NF525_Operation.AUDIT_INTEGRITY_DEFAULT, TracingDatabaseManager.getJsonLine(ctx, NF525_Operation.AUDIT_INTEGRITY_DEFAULT, result).toString());
            }
            super.onPostExecute(result);

            // Dark green for a passing check, dark red for any failure map.
            archiveCheck.setBackgroundColor(result == null
                    ? ContextCompat.getColor(ctx, R.color.dark_green)
                    : ContextCompat.getColor(ctx, R.color.dark_red)
            );
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ArchiveHelper.ArchiveCursor item = archives.get(position);
        holder.bindItem(item);
        // Tags the row view with its item so code holding only the view can get the record back.
        holder.itemView.setTag(item);
    }

    @Override
    public int getItemCount() {
        return archives.size();
    }
}
