/*
 * Shows the stored carts in a grid and routes a tapped cart by its level: ongoing carts reopen for
 * note taking, payable ones open the payment screen, and the rest show their ticket in a dialog.
 * Each time the screen starts, initialize resets the title and subtitle and runs LoadCartTask,
 * which reads the carts off the UI thread and replaces the adapter's items. The synchronize menu
 * item shows the progress dialog and hands the handler to Synchronization. Its messages then
 * retitle the dialog, report a failure, or on success reload the list through initialize.
 */
package com.evvador.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.adapter.CartAdapter;
import com.evvador.datas.Note;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.TicketDialog;
import com.evvador.http.Synchronization;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.AppSingleton;

import java.util.List;

public class CartActivity extends MyAppCompatActivity{
    public static final String TAG = "CartActivity";
   private Activity ctx;
   private GridView listView;
   private CartAdapter adapter;
   //dialog
    private ProgressDialog loadingDialog;
    /**
     * Created while the activity is constructed on the main thread, so its callback runs there and
     * may touch the dialog and views that synchronization reports on.
     */
    public final Handler handler = new Handler(new IncomingHandlerCallback());
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carts);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ctx = this;
        listView = (GridView) findViewById(R.id.listView);
        // The adapter's item list is what LoadCartTask refills and what the click listener indexes
        // by position.
        adapter = new CartAdapter(ctx, R.layout.header_grid_product, R.layout.adapter_note);
        listView.setAdapter(adapter);
        loadingDialog = new ProgressDialog(ctx, null);
        loadingDialog.setTitle(getString(R.string.is_handling));
        // The empty view appears whenever the adapter holds no carts, including before the first
        // load finishes.
        listView.setEmptyView(findViewById(R.id.emptyView));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Note note = adapter.getItems().get(position);
                if(note.getLevel() == Note.ONGOING){
                    Intent intent = new Intent(ctx, TakeNoteActivity.class);
                    intent.putExtra("SALE_METHOD", note.getSaleMethod().getId());
                    intent.putExtra("NOTE", note.getId());
                    startActivity(intent);
                } else if(note.getLevel() == Note.PAYABLE){
                    Intent intent = new Intent(ctx, MovementActivity.class);
                    intent.putExtra("NOTE", note.getId());
                    startActivity(intent);
                }else{
                    // The note is read again from the database with a second argument of true
                    // rather than reusing the grid's copy, and the list stays open behind the
                    // dialog.
                    new TicketDialog(ctx, AppSingleton.getInstance().database.noteHelper.get(note.getId(), true)).show();
                    return;
                }
                // This runs in the two screen branches, so returning from the opened screen does not
                // come back to this list.
                finish();
            }
        });
    }
    private void initialize(){
        // The title always starts at a count of 0 here; the subtitle comes from the stored
        // carts_period preference and is empty when none is saved.
        setTitle("0 "+ctx.getString(R.string.carts));
        getSupportActionBar().setSubtitle(LocalPreferenceManager.getInstance(ctx).getString("carts_period", ""));
        // Runs on every start and after a reset or a successful synchronization, so the list is
        // reloaded from the database each time.
        new LoadCartTask().execute();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onStart(){
        super.onStart();
        initialize();
    }
    public void back(View view){
        onBackPressed();
    }
    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    ///menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cart, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_reset:
                // Clearing both stored keys and then calling initialize leaves the subtitle empty
                // and reloads the carts.
                LocalPreferenceManager.getInstance(ctx).remove("carts_period");
                LocalPreferenceManager.getInstance(ctx).remove("carts_sync");
                initialize();
                break;
            case R.id.menu_synchronize:
                lSynchronize();
                break;
        }
        return true;
    }
    private void lSynchronize(){

        loadingDialog.setTitle(ctx.getString(R.string.is_handling));
        // The dialog stays up until the handler receives a finish or failure message; progress
        // messages only retitle it.
        loadingDialog.show();
        Synchronization.synchronizeAll(ctx, handler);
    }
    ////HANDLER
    class IncomingHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // progress step: obj holds a string resource id
                case 11:
                    loadingDialog.setTitle(ctx.getString((int) msg.obj));
                    break;
                // synchronization finished
                case 2:
                    if(loadingDialog.isShowing()) loadingDialog.dismiss();
                    Toast.makeText(ctx, getString(R.string.successful_synchronization), Toast.LENGTH_LONG).show();
                    initialize();
                    break;
                // synchronization failed
                case 47:
                case 50:
                    if (loadingDialog.isShowing()) loadingDialog.dismiss();
                    AlertView.showError(R.string.error_synchronize, ctx);
                    break;
            }
            return true;
        }
    }

    private class LoadCartTask extends AsyncTask<Integer, Void, List<Note>> {
        public static final String TAG = "LoadCartTask";

        public LoadCartTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Note> doInBackground(Integer... integers) {
            return AppSingleton.getInstance().database.noteHelper.getCarts();
        }

        @Override
        protected void onPostExecute(List<Note> notes) {
            super.onPostExecute(notes);
            // Clearing before adding makes each load replace the list instead of appending to what
            // an earlier load left.
            adapter.getItems().clear();
            adapter.getItems().addAll(notes);
            adapter.notifyDataSetChanged();
        }
    }
}
