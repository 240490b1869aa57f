/*
 * Shows the locally stored info notes in a list and lets the user add, edit, archive, reactivate
 * or delete them through a dialog and a long-press menu. Each change is built into a ContentValues
 * payload and sent with Synchronization.operate, whose outcome comes back through one shared
 * Handler. On an add or delete result the handler starts a synchronization of info notes, and only
 * after that succeeds does list() reload the rows from the local database. The activity's items
 * list is the single backing store that both adapters, the click handlers and the context menu
 * index into by position.
 */
package com.evvador.activities.datas;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.InfoNote;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.SaleMethodInfoNote;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.MyDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.Synchronization;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemInfoNoteActivity extends AppCompatActivity {

	private static String TAG = "ItemInfoNoteActivity";

	private ProgressDialog progressDialog;
	private TwoLineAdapter adapter;
	private AbsListView list;

	private String[] selection;

	private FloatingActionButton btnItemAdd;

	/**
	 * Loaded once in onCreate; every InfoNoteDialog builds its selectable rows from this list, so
	 * sale methods added elsewhere appear only after the activity is recreated.
	 */
	private List<SaleMethod> saleMethods;

	private Handler handler;
	
	private Activity ctx;

	/**
	 * Filled in place by list(); TwoLineAdapter and the position-based click and menu handlers all
	 * read this same list, so its order must match what the adapter shows.
	 */
	private List<InfoNote> items = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "onCreate is called");
		setContentView(R.layout.fragment_item_detail);

		ctx = this;

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		list = findViewById(android.R.id.list);
		btnItemAdd = findViewById(R.id.btnItemAdd);
		if (Build.VERSION.SDK_INT >= 21)
			list.setNestedScrollingEnabled(true);
		btnItemAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new InfoNoteDialog(null).show();
			}
		});
		// Menu titles, held so onContextItemSelected can match a clicked item back to its action
		// by comparing against these same String objects; index 1 is rewritten for each menu.
		selection = new String[]{getString(R.string.edit), getString(R.string.archive), getString(R.string.delete), getString(R.string.cancel)};
		saleMethods = AppSingleton.getInstance().database.saleMethodHelper.getAll(0, false);

        adapter = new TwoLineAdapter();
        items = new ArrayList<>();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                new InfoNoteDialog(items.get(position)).show();
            }
        });

		progressDialog = new ProgressDialog(this, null);
		
		// The callbacks chain: an add or delete result starts synchronize(), and a successful
		// synchronize calls list(); failures dismiss the progress dialog and show an alert instead
		// of refreshing.
		handler = new Handler(new EditDataHandler(ItemInfoNoteActivity.this, progressDialog) {

			@Override
			public void onShowMessage(int textId) {

			}
			
			@Override
			public void onAdded(JSONObject response) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				synchronize();
			}
			
			@Override
			public void onSynchronized(JSONObject response) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				list();
			}

			@Override
			public void onDeleted(JSONObject response) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				synchronize();
			}



			@Override
			public void onSynchronizeError(JSONObject response) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				AlertView.showAlert(getString(R.string.error), getString(R.string.error_synchronize), ctx, null);
			}

			@Override
			public void onAddError(JSONObject response) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				try {
					// Shows the server's "message" text when the error response has one, and falls
					// back to a generic retry message when that key is missing.
					AlertView.showAlert(ctx.getString(R.string.error), response.getString("message"), ctx, null);
				} catch (JSONException e) {
					AlertView.showAlert(ctx.getString(R.string.error), getString(R.string.error_retry), ctx, null);
				}
			}
		});
		
		list.setAdapter(adapter);

		registerForContextMenu(list);
		// Shows what is already stored locally; no synchronization is started on open, only from
		// the menu or after a change.
		list();
		
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.menu_synchronize:
			progressDialog.setTitle(getString(R.string.synchronization_in_progress));
			progressDialog.show();
			synchronize();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void synchronize() {
		Synchronization.synchronize(Synchronization.INFOS_NOTES, ctx, handler);
	}

	/**
	 * Asks for confirmation first; the progress dialog and the DELETE request are only issued from
	 * the confirm callback.
	 */
	private void delete(final InfoNote infoNote) {

		AlertView.confirmAlert(R.string.ok, R.string.cancel, null, getString(R.string.confirm_delete), ctx, new Callable<Void>() {
			@Override
			public Void call() throws Exception {

				progressDialog.setTitle(getString(R.string.is_removing));
				progressDialog.show();

				ContentValues datas = new ContentValues();
				datas.put(Synchronization.ACTION, Synchronization.DELETE);
				datas.put(Synchronization.TYPE, Synchronization.INFOS_NOTES);
				datas.put(Synchronization.ID, String.valueOf(infoNote.getId()));
				Synchronization.operate(ctx, Synchronization.DELETE, handler, datas);

				return null;
			}
		}, null);

	}

	/**
	 * Does nothing when the note is not valid, so a dialog submit with such a note closes without
	 * any request or message.
	 */
	private void edit(final InfoNote infoNote) {

		if(!infoNote.isValid())
			return;

		ContentValues datas = new ContentValues();
		datas.put(Synchronization.TYPE, Synchronization.INFOS_NOTES);

		// A positive id marks a note that already exists, which is sent as UPDATE with its ID; a
		// note built by the dialog for a new entry has no positive id and is sent as ADD.
		if(infoNote.getId() > 0) {
			datas.put(Synchronization.ACTION, Synchronization.UPDATE);
			datas.put(Synchronization.ID, String.valueOf(infoNote.getId()));
			progressDialog.setTitle(getString(R.string.is_editing));
		} else {
			datas.put(Synchronization.ACTION, Synchronization.ADD);
			progressDialog.setTitle(getString(R.string.adding_in_progress));
		}

		progressDialog.show();

		datas.put("i_name", infoNote.getName());
		datas.put("i_numeric", String.valueOf(infoNote.isNumeric() ? 1 : 0));
		datas.put("i_average", String.valueOf(infoNote.isAverage() ? 1 : 0));
		// Sale methods are sent as parallel indexed keys. For example, attached methods with ids 4
		// and 7 where only 7 is compulsory give i_sm_id[0]=4, i_sm_compulsory[0]=0, i_sm_id[1]=7,
		// i_sm_compulsory[1]=1.
		for(int i = 0 ; i < infoNote.getSaleMethods().size() ; i++) {
			datas.put("i_sm_id[" + i + "]", String.valueOf(infoNote.getSaleMethods().get(i).getSaleMethod().getId()));
			datas.put("i_sm_compulsory[" + i + "]", String.valueOf(infoNote.getSaleMethods().get(i).isCompulsory() ? 1 : 0));
		}

		Synchronization.operate(ctx, Synchronization.ADD, handler, datas);
		
	}

	/**
	 * Toggles the archived state: an archived note is sent with ARCHIVE=0 to reactivate it, any
	 * other note with ARCHIVE=1.
	 */
	private void archive(final InfoNote infoNote) {

		progressDialog.setTitle(getString(infoNote.isArchived() ? R.string.is_activing : R.string.is_archiving));
		progressDialog.show();

		ContentValues datas = new ContentValues();
		datas.put(Synchronization.ACTION, Synchronization.UPDATE);
		datas.put(Synchronization.TYPE, Synchronization.INFOS_NOTES);
		datas.put(Synchronization.ARCHIVE, String.valueOf(infoNote.isArchived() ? 0 : 1));
		datas.put(Synchronization.ID, String.valueOf(infoNote.getId()));

		Synchronization.operate(ctx, Synchronization.UPDATE, handler, datas);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Items get ids 0 to 3 matching selection indexes. An archived note can be reactivated or
		// deleted but not edited; an active note can be edited or archived but not deleted.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		MenuItem itemEdit = menu.add(0, 0, 0, selection[0]);
		MenuItem itemDelete = menu.add(0, 2, 2, selection[2]);
		
		// selection[1] must be set before the menu item is added, because its title string is the
		// object later compared in onContextItemSelected.
		if(items.get(info.position).isArchived()) {
			selection[1] = getString(R.string.activate);
			itemEdit.setEnabled(false);
		} else {
			selection[1] = getString(R.string.archive);
			itemDelete.setEnabled(false);
		}
		
		menu.add(0, 1, 1, selection[1]);
		menu.add(0, 3, 3, selection[3]);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Titles are compared by reference, which matches because each menu item was created from
		// the current selection strings; Cancel matches no branch and so does nothing.
		if(item.getTitle() == selection[0]) {
			new InfoNoteDialog(items.get(info.position)).show();
		} else if(item.getTitle() == selection[1]) {
			archive(items.get(info.position));
		} else if(item.getTitle() == selection[2]) {
			delete(items.get(info.position));
		}
		return false;
	}

	/**
	 * Clears and refills the existing list instead of replacing it, so the adapter and handlers
	 * keep pointing at the same object.
	 */
	public void list() {
		items.clear();
		items.addAll(AppSingleton.getInstance().database.infoNoteHelper.get(-1));
		adapter.notifyDataSetChanged();
	}

    private class TwoLineAdapter extends BaseAdapter {

		private int layout = R.layout.adapter_info_note;
		private int numericLayout = R.drawable.ic_action_numeric;
		private int textLayout = R.drawable.ic_action_text;

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {

            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

            if (convertView == null) {
				convertView = inflater.inflate(layout , null);
			}

			TextView tv = convertView.findViewById(R.id.adapter_datas_title);
			ImageView iv = convertView.findViewById(R.id.imageView1);

			final InfoNote infoNote = items.get(position);

			// Archived notes are drawn in grey with the second icon hidden; the branch sets both
			// states each time because recycled row views keep whatever the previous row set.
			if(infoNote.isArchived()) {
				tv.setTextColor(ctx.getResources().getColor(R.color.grey));
				convertView.findViewById(R.id.imageView2).setVisibility(View.INVISIBLE);
			} else {
				tv.setTextColor(ctx.getResources().getColor(R.color.black));
				convertView.findViewById(R.id.imageView2).setVisibility(View.VISIBLE);
			}

			tv.setText(infoNote.getName());
			iv.setImageResource(infoNote.isNumeric() ? numericLayout : textLayout);

			return convertView;
		}

	}

	/**
	 * Add/edit form for one info note; a null argument means a new note, anything else edits that
	 * note in place.
	 */
	private class InfoNoteDialog extends MyDialog {

	    private boolean isEditing;
	    private ArrayList<SaleMethodInfoNote> saleMethodsInfoNotes = new ArrayList<>();
	    private InfoNote infoNote;

	    private EditText name;
	    private CheckBox isNum;
	    private CheckBox isAverage;
	    private ListView list;

        InfoNoteDialog(InfoNote infoNote) {

            super(ctx, View.inflate(ctx, R.layout.info_note_dialog, null));

            // Builds one inactive, non-compulsory row for each known sale method; for an edit,
            // rows whose sale method id appears in the note are then activated with the note's
            // compulsory flag. For example, known ids 1, 2 and 3 with the note holding id 2 as
            // compulsory leave only row 2 checked and compulsory.
            for(SaleMethod t : saleMethods) {
                saleMethodsInfoNotes.add(new SaleMethodInfoNote(false, t, false));
            }

            if(infoNote == null) {

                isEditing = false;
                // A new note is given the full row list itself, so the adapter and the note share
                // it until submit replaces the note's list.
                this.infoNote = new InfoNote("", false, false, false, saleMethodsInfoNotes);

            } else {

                isEditing = true;
                this.infoNote = infoNote;

                for(SaleMethodInfoNote sm : saleMethodsInfoNotes) {
                    for (SaleMethodInfoNote t : this.infoNote.getSaleMethods()) {
                        if (t.getSaleMethod().getId() == sm.getSaleMethod().getId()) {
                            sm.setActivated(true);
                            sm.setCompulsory(t.isCompulsory());
                            break;
                        }
                    }
                }

            }

            setNegativeListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The name is trimmed and upper-cased with the default locale, so " vat "
                        // is stored as "VAT".
                        String name = InfoNoteDialog.this.name.getText().toString().trim().toUpperCase(Locale.getDefault());
                        InfoNoteDialog.this.infoNote.setName(name);
                        InfoNoteDialog.this.infoNote.setAverage(isAverage.isChecked());
                        InfoNoteDialog.this.infoNote.setNumeric(isNum.isChecked());
                        // Only activated rows are kept; compulsory flags set on inactive rows are
                        // dropped here.
                        InfoNoteDialog.this.infoNote.setSaleMethods(new ArrayList<SaleMethodInfoNote>());
                        for(SaleMethodInfoNote saleMethodInfoNote : saleMethodsInfoNotes) {
                            if(saleMethodInfoNote.isActivated()) {
                                InfoNoteDialog.this.infoNote.getSaleMethods().add(saleMethodInfoNote);
                            }
                        }
                        edit(InfoNoteDialog.this.infoNote);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dismiss();
                }
            });

            name = getView().findViewById(R.id.editText1);
            isNum = getView().findViewById(R.id.checkBox1);
            isAverage = getView().findViewById(R.id.checkBox2);
            // Average is only allowed for numeric notes: unchecking numeric also clears average,
            // and average starts disabled until numeric is checked.
            isAverage.setEnabled(false);
            isNum.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(!isChecked)
                        isAverage.setChecked(false);
                    isAverage.setEnabled(isChecked);
                }
            });
            list = getView().findViewById(R.id.listViewSaleMethods);
            list.setAdapter(new SaleMethodInfoAdapter(InfoNoteDialog.this.infoNote, saleMethodsInfoNotes));
            // Numeric is restored before average, so the listener has already set the enabled
            // state and cannot clear the average value that is restored next.
            if(isEditing) {
                name.setText(InfoNoteDialog.this.infoNote.getName());
                isNum.setChecked(InfoNoteDialog.this.infoNote.isNumeric());
                isAverage.setChecked(InfoNoteDialog.this.infoNote.isAverage());
            }
            get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        }

    }

	/**
	 * Binds each sale method row: tapping the label toggles whether the method is attached, and
	 * the second checkbox sets whether it is compulsory. Both write straight into the shared
	 * SaleMethodInfoNote objects.
	 */
	class SaleMethodInfoAdapter extends BaseAdapter {
		
		protected ArrayList<SaleMethodInfoNote> arrayList = new ArrayList<>();
		protected InfoNote note;
		
		public SaleMethodInfoAdapter(InfoNote note, ArrayList<SaleMethodInfoNote> list) {
            this.note = note;
            this.arrayList = list;
        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
    	public View getView(final int position, View convertView, ViewGroup parent) {

    		if (convertView == null) {
    			convertView = View.inflate(ctx, R.layout.adapter_sm_info_note, null);
    		}

    		CheckBox tv = convertView.findViewById(R.id.text1);
            CheckBox cb = convertView.findViewById(R.id.imageView1);

    		tv.setText(arrayList.get(position).getSaleMethod().getName());
            tv.setChecked(arrayList.get(position).isActivated());
            // Listeners are reattached on every bind so that a recycled view acts on its current
            // position; notifyDataSetChanged redraws the row with its new checked state.
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    arrayList.get(position).setActivated(!arrayList.get(position).isActivated());
                    notifyDataSetChanged();
                }
            });
            // The new listener is set before setChecked, so the programmatic check fires it with
            // this row's own value and changes nothing; done the other way round, the recycled
            // view's old listener could write this value into another row.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    arrayList.get(position).setCompulsory(isChecked);
                }
            });
            cb.setChecked(arrayList.get(position).isCompulsory());

    		return convertView;
    	}

    }
    
}
