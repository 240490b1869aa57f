/*
 * Shows the rubrics stored in the local database as a list of cards and lets the user add, edit,
 * archive or reactivate, mark as favorite and delete them. Adding and editing go through
 * EditRubricDialog, which builds a Rubric and passes it to edit(). The other actions come from the
 * list's context menu. Each remote change is sent as ContentValues through
 * Synchronization.operate, together with the shared handler. Its callbacks close the progress
 * dialog, start a rubric synchronization and, once that finishes, reload items from the database,
 * so the list shows what the server has stored. Favorites change only the local database, then
 * refresh the list.
 */
package com.evvador.activities.datas;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.Rubric;
import com.evvador.datas.VATGroup;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.MyDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.Synchronization;
import com.evvador.utility.AppSingleton;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class dedicated to rubric CRUD
 */
@SuppressLint("HandlerLeak")
public class ItemRubricActivity extends AppCompatActivity {

	private ProgressDialog progressDialog;

	/**
	 * Log tag used by the adapter and the dialog when a color or decimals value cannot be parsed.
	 */
	protected static String TAG = "ItemRubricActivity";
	
	private Activity ctx;
	private EditRubricDialog editRubricDialog;
	private TwoLineAdapter adapter;
	private AbsListView list;
	private FloatingActionButton btnItemAdd;
	
	/**
	 * VAT groups are read once in onCreate and shared by the add check, the dialog spinner and
	 * validate(), which picks a group by spinner position.
	 */
	private List<VATGroup> tvaCodes;
	
	// PopUp menu item
	private String[] selection;
	
	// name of the table
	public static final String TYPE = "rubrics";

	/**
	 * Created at the end of onCreate, and only used by actions the user starts afterwards, so it
	 * is set before any operate or synchronize call.
	 */
	private Handler handler;
	
	/**
	 * Backing store for TwoLineAdapter; positions from clicks and context menus index straight
	 * into it, and list() refills it in place.
	 */
	private List<Rubric> items = new ArrayList<>();
	
	/**
	 * Wires the views, the add button, row clicks, the context menu and the result handler, then
	 * fills the list from the database.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_item_detail);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		ctx = this;
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.application_icon);
		
		list = (AbsListView) findViewById(android.R.id.list);
		btnItemAdd = (FloatingActionButton) findViewById(R.id.btnItemAdd);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			list.setNestedScrollingEnabled(true);
		}
		
		// Menu titles in item-id order: 0 edit, 1 archive/activate, 2 favorite, 3 delete, 4
		// cancel; entries 1 and 2 are rewritten per row in onCreateContextMenu.
		selection = new String[] { getString(R.string.edit), getString(R.string.archive), getString(R.string.define_favorite), getString(R.string.delete), getString(R.string.cancel) };

		tvaCodes = AppSingleton.getInstance().database.tvaCodeHelper.get();

		adapter = new TwoLineAdapter();

		items = new ArrayList<>();
		
		progressDialog = new ProgressDialog(ctx, null);
		
		btnItemAdd.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The dialog's VAT spinner and validate() need at least one VAT group, so adding
				// is refused when none exist.
				if(tvaCodes.isEmpty()){
					AlertView.showError(R.string.error_no_tva_code, ctx);
				}else {
					editRubricDialog = new EditRubricDialog(null);
					editRubricDialog.show();
				}
			}
		});
		
		list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> pParent, View clickedView,
                                    int pPosition, long pId) {
				// edit
				if (items.get(pPosition).getArchived() == 0) {
					editRubricDialog = new EditRubricDialog(items.get(pPosition));
					editRubricDialog.show();
				}
			}
		});
		list.setAdapter(adapter);
		
		registerForContextMenu(list);

		list();
		
		handler = new Handler(new EditDataHandler(ctx, progressDialog) {

			@Override
			public void onShowMessage(int messageId) {

			}

			// After an add or update succeeds, the dialog is closed and a full rubric
			// synchronization starts; the list is reloaded only when that synchronization reports
			// back.
			@Override
			public void onAdded(JSONObject pReponse) {
				// Synchronize
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (editRubricDialog != null) {
					editRubricDialog.dismiss();
				}
				synchronize();
			}

			@Override
			public void onSynchronized(JSONObject pReponse) {

				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Reload from the local database, which the synchronization has just refreshed.
				list();
			}

			@Override
			public void onDeleted(JSONObject pReponse) {
				// synchronize
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				synchronize();
			}

			@Override
			public void onSynchronizeError(JSONObject pReponse) {
				// dismiss progress dialog
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				
				AlertView.showAlert(ctx.getString(R.string.error),
						getString(R.string.error_synchronize), ctx, null);
			}

			@Override
			public void onAddError(JSONObject pReponse) {
				// dismiss progress dialog
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				try {
					// Shows the server's "message" field; if the response has no such string, the
					// generic retry text is shown instead.
					AlertView.showAlert(ctx.getString(R.string.error),
							pReponse.getString("message"), ctx, null);
				} catch (JSONException e) {
					AlertView.showAlert(ctx.getString(R.string.error),
							getString(R.string.error_retry), ctx, null);
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Ask the remote server to return all cached and actives lines from database
	 */
	private void synchronize() {
		progressDialog.setTitle(getString(R.string.synchronization_in_progress));
		progressDialog.show();
		Synchronization.synchronize(Synchronization.RUBRICS, ctx, handler);
	}
	
	/**
	 * Remove an item on the remote server
	 * 
	 * @param pRubric
	 */
	private void delete(final Rubric pRubric) {
		// Nothing is sent unless the user confirms; the request carries only the action, table
		// type and id.
		AlertView.confirmAlert(R.string.ok, R.string.cancel, getString(R.string.delete),
				getString(R.string.confirm_delete), ctx, new Callable<Void>() {
					public Void call() throws Exception {
						progressDialog.setTitle(getString(R.string.is_removing));
						progressDialog.show();
						ContentValues values = new ContentValues();
						values.put(Synchronization.ACTION, Synchronization.DELETE);
						values.put(Synchronization.TYPE, ItemRubricActivity.TYPE);
						values.put(Synchronization.ID, String.valueOf(pRubric.getId()));
						Synchronization.operate(ctx, Synchronization.DELETE,
								handler, values);
						return null;
					}
				}, null);
	}

	/**
	 * Send the edited item to the remote server
	 * 
	 * @param pRubric
	 */
	private void edit(Rubric pRubric) {
					
			ContentValues values = new ContentValues();
			
			if (pRubric.getId() > 0) { // update
				progressDialog.setTitle(getString(R.string.is_editing));
				progressDialog.show();
				values.put(Synchronization.ACTION, Synchronization.UPDATE);
				values.put(Synchronization.ID, String.valueOf(pRubric.getId()));
			}else {// add
				progressDialog.setTitle(getString(R.string.adding_in_progress));
				progressDialog.show();
				values.put(Synchronization.ACTION, Synchronization.ADD);
			}
			values.put(Synchronization.TYPE, ItemRubricActivity.TYPE);
			values.put("name_ru", pRubric.getName());
			values.put("name_a_ru", pRubric.getShortName());
			values.put("excluded", (pRubric.isExcluded() ? 1 : 0));
			values.put("decimals", String.valueOf( pRubric.getDecimals()));
			if(pRubric.getHexadecimal() != null) {
				values.put("hexadecimal", pRubric.getHexadecimal());
			}
			values.put("tva_ru", String.valueOf(pRubric.getTvaCode().getId()));
			Synchronization.operate(ctx, Synchronization.ADD, handler,
					values);
	}

	/**
	 * (un)Archive item
	 * 
	 * @param pRubric
	 */
	private void archive(Rubric pRubric) {
		progressDialog.setTitle(getString(pRubric.getArchived() == 0 ?  R.string.is_archiving : R.string.is_activing));
		progressDialog.show();
		ContentValues values = new ContentValues();
		values.put(Synchronization.ACTION, Synchronization.UPDATE);
		values.put(Synchronization.TYPE, ItemRubricActivity.TYPE);
		values.put(Synchronization.ARCHIVE, String.valueOf(pRubric.getArchived() == 0 ? 1 : 0));
		values.put(Synchronization.ID, String.valueOf(pRubric.getId()));
		Synchronization
		.operate(ctx, Synchronization.UPDATE, handler, values);
	}

	/**
	 * confirmation before archive
	 * 
	 * @param pRubric
	 */
	private void confirmArchive(final Rubric pRubric) {
		if (pRubric.getArchived() == 0) {
			final int nbProduits = 
					AppSingleton.getInstance().database.productHelper.getProductCount(pRubric.getId());
			if (nbProduits > 0) {
				// confirm before archiving all products
				AlertView.confirmAlert(R.string.ok, R.string.cancel, getString(R.string.archive), getString(R.string.confirm_archive, nbProduits), 
						ctx, new Callable<Void>() {
							public Void call() throws Exception {
								archive(pRubric);
								return null;
							}
						}, null);
				return;
			}
		} 
		archive(pRubric);
	}

	/**
	 * Add or remove to favorites
	 * 
	 * @param pRubric
	 */
	private void favorite(final Rubric pRubric) {

		new Thread(new Runnable() {

			public void run() {
				// Change state in database
				AppSingleton.getInstance().database.rubricHelper.favorite(pRubric.getId(), !pRubric.isFavorite());

				// refresh the list
				list();
			}
		}).run();
	}

	/**
	 * For an archived row, edit and favorite are disabled and entry 1 reads "activate"; for an
	 * active row, delete is disabled. Deleting therefore needs the rubric to be archived first.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		MenuItem menu_item = menu.add(0, 0, 0, selection[0]);
		MenuItem menu_item2 = menu.add(0, 3, 3, selection[3]);
		
		// Entry 2's title follows the row's current favorite state, so the same slot adds or
		// removes the favorite.
		if(items.get(info.position).isFavorite()){
			selection[2] = getString(R.string.remove_from_favorites);
		}else{
			selection[2] =  getString(R.string.define_favorite);
		}
		MenuItem menu_item3 = menu.add(0, 2, 2, selection[2]);
		if (items.get(info.position).getArchived() != 0) {
			selection[1] = getString(R.string.activate);
			menu_item.setEnabled(false);
			menu_item3.setEnabled(false);
		} else {
			selection[1] = getString(R.string.archive);
			menu_item2.setEnabled(false);
		}
		menu.add(0, 1, 1, selection[1]);
		menu.add(0, 4, 4, selection[4]);
	}

	/**
	 * Matches the chosen item's title against the selection entries set for this row in
	 * onCreateContextMenu; cancel (entry 4) matches no branch and does nothing.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		if (item.getTitle() == selection[0]) {
			editRubricDialog = new EditRubricDialog(items.get(info.position));
			editRubricDialog.show();
		} else if (item.getTitle() == selection[1]) {
			confirmArchive(items.get(info.position));
		} else if (item.getTitle() == selection[2]) {
			favorite(items.get(info.position));
		} else if (item.getTitle() == selection[3]) {
			delete(items.get(info.position));
		}
		return false;
	}

	/**
	 * Reloads every rubric from the local helper, archived ones included, and redraws through the
	 * adapter.
	 */
	public void list() {
		items.clear();
		items.addAll(AppSingleton.getInstance().database.rubricHelper.getAll(-1));
		adapter.notifyDataSetChanged();
	}

	/**
	 * Card adapter over items; getItem and getItemId are not used by this activity, which reads
	 * items by position itself.
	 */
	class TwoLineAdapter extends BaseAdapter {

		public TwoLineAdapter() {
		}

		/**
		 * Inflates a card only when no recycled view is given, then rebinds every field, since a
		 * recycled view still holds the previous row's text, colours and listener.
		 */
		public View getView(final int position, View view, ViewGroup parent) {

			if (view == null) {
				view = View.inflate(ctx,R.layout.adapter_card_favorite, null);
			}

			TextView textTitle = (TextView) view
					.findViewById(R.id.adapter_datas_title);
			
			TextView textSubTitle = (TextView) view
					.findViewById(R.id.adapter_datas_subtitle);
			ImageView imageFavorite = (ImageView) view
					.findViewById(R.id.imageFavorite);
			ImageView imageView2 = (ImageView) view
					.findViewById(R.id.imageView1);
			
			// Tapping the star area toggles the favorite for this position without opening the
			// editor.
			view.findViewById(R.id.linearLayout1).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    favorite(items.get(position));
                }
            });

			textTitle.setText(items.get(position).getName());
			textSubTitle.setText(items.get(position).getShortName());
			
			try{
				// A missing or empty colour falls back to the default blue; a string
				// Color.parseColor rejects is logged and the background is left as it was.
				if(items.get(position).getHexadecimal() != null && !items.get(position).getHexadecimal().isEmpty()){
					imageView2.setBackgroundColor(Color.parseColor(items.get(position).getHexadecimal()));
				}else{
					imageView2.setBackgroundColor(Color.parseColor("#53a7e0"));
				}
			}catch(IllegalArgumentException e){
				Log.e(TAG, "IllegalArgumentException", e);
			} 

			// Archived rows hide the star and use the lighter text colour; active rows show the
			// star in black text.
			if (items.get(position).getArchived() != 0) {
				// archived
				imageFavorite.setVisibility(View.GONE);
				textTitle.setTextColor(ctx.getResources().getColor(
						R.color.light_black));
				textSubTitle.setTextColor(ctx.getResources().getColor(
						R.color.light_black));
			} else {
				imageFavorite.setVisibility(View.VISIBLE);

				textTitle.setTextColor(ctx.getResources().getColor(R.color.black));
				textSubTitle.setTextColor(ctx.getResources().getColor(
						R.color.black));
			}

			if (items.get(position).isFavorite()) {
				// favorite
				imageFavorite.setImageResource(R.drawable.ic_action_star);
			} else {
				imageFavorite
						.setImageResource(R.drawable.ic_action_star_disabled);
			}
			return view;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}
	}
	
	/**
	 * dialog to edit item
	 * 
	 * if pRubric == null new Rubric
	 * 
	 */
	private class EditRubricDialog extends MyDialog {
	
		private EditText name, abrege;
		private Spinner spinner;
		private Spinner decimalSpinner;
		private Rubric rubric;
		private CheckBox checkBoxExcluded;
		private ColorPicker picker;
		private SVBar svBar;
		private TextWatcher watcher;
	
		private EditRubricDialog(Rubric pRubric) {
			
			super(ctx, View.inflate(ctx, R.layout.rubric_dialog, null));
			this.rubric = pRubric;
			setTitle(R.string.rubric);
			name = (EditText) getView().findViewById(R.id.editText1);
			abrege = (EditText) getView().findViewById(R.id.editText2);
			decimalSpinner = (Spinner) getView().findViewById(R.id.decimalSpinner);
			spinner = (Spinner) getView().findViewById(R.id.spinner1);
			checkBoxExcluded = (CheckBox) getView().findViewById(R.id.checkBoxExcluded);
			
			picker = (ColorPicker) findViewById(R.id.picker);
			svBar = (SVBar) findViewById(R.id.svbar);
			picker.addSVBar(svBar);
			picker.setShowOldCenterColor(false);
	
			setPositiveListener(new View.OnClickListener() {
	
				public void onClick(View v) {
					// Validate entry
					validate();
				}
			});
	
			setNegativeListener(new View.OnClickListener() {
	
				public void onClick(View v) {
					dismiss();
				}
	
			});
	
			// Every change to the name overwrites the short name with the upper-cased name, so
			// typing "tea" sets it to "TEA".
			watcher = new TextWatcher() {
	
				public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
				}
	
				public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
				}
	
				public void afterTextChanged(Editable s) {
					abrege.setText(name.getText().toString().toUpperCase(Locale.getDefault()));
				}
			};

			ArrayAdapter<VATGroup> adapter = new ArrayAdapter<>(ctx,
					android.R.layout.simple_spinner_item, tvaCodes);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
	
			ArrayAdapter<String> decimalAdapter = new ArrayAdapter<>(ctx,
					android.R.layout.simple_spinner_item, 
					getResources().getStringArray(R.array.decimals_spinner));
			decimalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			decimalSpinner.setAdapter(decimalAdapter);
			
			// Attached before load(), so load's name.setText fires the watcher, and the following
			// abrege.setText puts back the stored short name.
			name.addTextChangedListener(watcher);
			
			load();
			
			get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	
		/**
		 * Generate dialog from item
		 * 
		 */
		public void load() {
			if (rubric == null) {
				picker.setColor(Color.parseColor("#00A8FF"));
				return;
			}
			checkBoxExcluded.setEnabled(false);
			decimalSpinner.setEnabled(false);
	
			name.setText(rubric.getName());
			abrege.setText(rubric.getShortName());
			// Spinner position is used as the decimals count here and in validate(), so entry i
			// stands for i decimals.
			decimalSpinner.setSelection(rubric.getDecimals());
			checkBoxExcluded.setChecked(rubric.isExcluded());
			
			for (int i = 0; i < tvaCodes.size(); i++) {
				if (rubric.getTvaCode().getId() == tvaCodes.get(i).getId()) {
					spinner.setSelection(i);
					break;
				}
			}
			if(rubric.getHexadecimal() != null) {
				picker.setColor(rubric.getColorInt());
			}
			
		}
	
		/**
		 * Validate entry
		 * 
		 */
		private void validate() {
			try {
				String paramName = name.getText().toString().trim().toUpperCase(Locale.getDefault());
				String paramAbrege = abrege.getText().toString().trim().toUpperCase(Locale.getDefault());
				VATGroup vatgroup = tvaCodes.get(spinner.getSelectedItemPosition());
				Rubric tmp = new Rubric(-99L, paramName, paramAbrege, vatgroup);
				try{
					tmp.setDecimals(decimalSpinner.getSelectedItemPosition());
				}catch(NumberFormatException e){
					Log.e(TAG, "NumberFormatException" + e.getMessage());
				}
				// Masking with 0xFFFFFF drops the alpha byte and %06X zero-pads, so a picker
				// colour 0xFF00A8FF becomes "#00A8FF".
				tmp.setHexadecimal(String.format("#%06X", (0xFFFFFF & picker.getColor())));
				
				tmp.setExcluded(checkBoxExcluded.isChecked());
				
				// An invalid rubric shows the entry error and keeps the dialog open; it is closed
				// by onAdded after the server accepts.
				if (tmp.isValid()) {
					if (rubric != null) {
						tmp.setId(rubric.getId());
					}
					edit(tmp);
				} else {
					new MyAlertDialog(R.string.error, R.string.error_entry,ctx,null).show();
				}
			} catch (Exception e) {
				new MyAlertDialog(R.string.error, R.string.error_retry,ctx,null).show();
			}
		}
	}
}
