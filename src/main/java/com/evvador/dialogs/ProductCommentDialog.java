/*
 * Lets the user type a comment for one order line or pick one used before for the same orderable
 * item. Past comments load in a background task into a single-choice list. OK, or tapping a past
 * comment, stores any non-blank text for the item and passes it to the subclass's onOkClicked,
 * which decides whether the dialog closes.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.evvador.R;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Orderable;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;

public abstract class ProductCommentDialog extends MyDialog{

    protected Orderable orderable;
    protected EditText input;
    protected ListView list;
    protected ArrayList<String> comments;
    protected ArrayAdapter<String> adapter;

    public ProductCommentDialog(Activity activity, OrderDetail detail) {
        super(activity, View.inflate(activity, R.layout.product_comment_dialog, null));
        this.orderable = detail.getOrderable();
        input = getView().findViewById(R.id.editText1);
        list = getView().findViewById(R.id.listView1);

        comments = new ArrayList<>();
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, comments);
        list.setAdapter(adapter);

        // Starts from the line's existing comment, so editing keeps it unless it is replaced.
        if(detail.getComment() != null) {
            input.setText(detail.getComment());
        }

        // Tapping a past comment submits it right away, as if OK had been pressed.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                input.setText(comments.get(position));
                performClick();
            }
        });

        new CommentLoadTask().execute();

        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performClick();
            }
        });

        get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Blank text is not saved to the history, but it is still passed on to onOkClicked, so a
     * comment can be cleared.
     */
    private void performClick(){
        if (!input.getText().toString().trim().isEmpty()) {
            AppSingleton.getInstance().database.comProHelper.add(orderable, input.getText().toString());
        }
        if (onOkClicked(input.getText().toString())) dismiss();
    }

    public abstract boolean onOkClicked(String input);


    /**
     * Loads into its own list off the UI thread, then copies into comments in onPostExecute, so
     * the adapter's backing list changes only on the UI thread.
     */
    class CommentLoadTask extends AsyncTask<Integer, Void, Integer>{

        private final ArrayList<String> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            comments.clear();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            loaded.addAll(AppSingleton.getInstance().database.comProHelper.get(orderable));
            return 1;
        }

        @Override
        protected void onPostExecute(Integer val) {
            comments.addAll(loaded);
            adapter.notifyDataSetChanged();
            super.onPostExecute(val);
        }
    }
}
