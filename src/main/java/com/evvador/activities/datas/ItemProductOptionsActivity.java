/*
 * Lists the option groups (Category records) stored in the local database and lets the user add,
 * edit or delete them through a server request. list() fills the shared items list that
 * LineAdapter shows. The add button and each row's edit button open ProductOptionDialog, whose
 * confirm button builds a Category and passes it to edit(), which sends it with
 * Synchronization.operate. Replies arrive on the shared handler: a successful add rewrites local
 * products and starts synchronize(), whose success reloads the list, while a successful delete
 * removes the local row and reloads it. The single progressDialog is shown before each request and
 * dismissed by the handler callbacks.
 */
package com.evvador.activities.datas;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.Category;
import com.evvador.datas.FormulaProduct;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.ProductOption;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.MyDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.PromptOptionValueDialog;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.Synchronization;
import com.evvador.http._ProductCategorySync;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The anonymous handler callback built in onCreate holds a reference to this activity, and the
 * annotation silences the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class ItemProductOptionsActivity extends AppCompatActivity {
	/**
	 * Tag for the Log.e calls in the JSON error branches of the handler callbacks.
	 */
	protected static String TAG = "ItemProductOptionsActivity";

	private LineAdapter adapter;

	private RecyclerView list;

	/**
	 * Built in onCreate on the UI thread, so its callbacks run there even when the request was
	 * started from synchronizeThread; both Synchronization.operate and _ProductCategorySync.get
	 * report to it.
	 */
	private Handler handler;

	/**
	 * One instance is reused for every request: each caller sets a new title before show(), and
	 * each handler callback dismisses it only if it is still showing.
	 */
	private ProgressDialog progressDialog;
    /**
     * Backing list for LineAdapter; list() refills this same object in place, so the adapter never
     * needs a new reference.
     */
    private List<Category> items = new ArrayList<>();
	private String[] selection;
	private FloatingActionButton btnItemAdd;
	private Activity ctx;
	private AlertDialog dialog;
	/**
	 * Most recently opened dialog, kept so onAdded can close it once the server accepts the data;
	 * it stays null until the first dialog is opened.
	 */
	private ProductOptionDialog saleMethodDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_item_detail_v7);
		ctx = this;
		list = (RecyclerView)findViewById(android.R.id.list);
		btnItemAdd = (FloatingActionButton) findViewById(R.id.btnItemAdd);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.application_icon);

		// A null category makes the dialog start empty, and its confirm button later sends id -99,
		// which edit() treats as an add.
		btnItemAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saleMethodDialog = new ProductOptionDialog(null);
				saleMethodDialog.show();
			}
		});

		selection = new String[] {
				getString(R.string.edit),
				getString(R.string.delete),
				getString(R.string.cancel)
		};

		items = new ArrayList<>();
		adapter = new LineAdapter();

		// Must exist before the handler below, because EditDataHandler receives this same
		// instance.
		progressDialog = new ProgressDialog(ctx, null);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(adapter);
		registerForContextMenu(list);
		handler = new Handler(new EditDataHandler(ctx, progressDialog) {
			@Override
			public void onShowMessage(int message) {

			}

			// A successful add or update closes the progress and edit dialogs first, so a later
			// JSON error cannot leave either on screen.
			@Override
			public void onAdded(JSONObject object) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				if (saleMethodDialog != null)
					saleMethodDialog.dismiss();
				// Local products matching the "values" string are removed before the "products"
				// array from the reply is inserted. If either key is missing, the error is logged
				// and the synchronization still runs.
				try {
					AppSingleton.getInstance().database.productHelper.remove(object.getString("values"));
					AppSingleton.getInstance().database.productHelper.insertFast(object.getJSONArray("products"));
				} catch (JSONException e) {
					Log.e(TAG, "JSONException "+e.getMessage());
				}
				// The list is not reloaded here; it refreshes only when onSynchronized fires after
				// the category download.
				synchronize();
			}

			@Override
			public void onSynchronized(JSONObject object) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				list();
			}

			@Override
			public void onDeleted(JSONObject object) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				try {
					// The id echoed by the server selects the local row to drop. If it cannot be
					// read, the list is not reloaded.
					AppSingleton.getInstance().database.productCategoryHelper.remove(object.getLong("id"));
					list();
				} catch (JSONException e) {
					Log.e(TAG, "JSONException "+e.getMessage());
				}
			}

			@Override
			public void onSynchronizeError(JSONObject object) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				AlertView.showAlert(ctx.getString(R.string.error), getString(R.string.error_synchronize), ctx, null);
			}

			@Override
			public void onAddError(JSONObject object) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				// The server's "message" is shown when present; otherwise a generic retry text is
				// shown.
				try {
					AlertView.showAlert(ctx.getString(R.string.error), object.getString("message"), ctx, null);
				} catch (JSONException e) {
					AlertView.showAlert(ctx.getString(R.string.error), getString(R.string.error_retry), ctx, null);
				}
			}
		});
		// The first fill comes only from the local database, with no network call.
		list();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The Up button closes the activity, and the help entry shows the help text in an alert.
		switch (id) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.menu_help:
				AlertView.showAlert(getString(R.string.help), getString(R.string.sections_options_help), ctx, null);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Downloads the categories on a new thread so the network call stays off the UI thread; the
	 * progress dialog shown here stays up until a handler callback dismisses it.
	 */
	private void synchronize() {
		progressDialog.setTitle(getString(R.string.synchronization_in_progress));
		progressDialog.show();
		Thread synchronizeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				_ProductCategorySync.get(ctx, new MyHttpConnection(ctx), handler);
			}
		});
		synchronizeThread.start();
	}

	/**
	 * Sends a category as indexed form fields. For example, one option named CHEESE priced 1.5
	 * gives values_product[0]=CHEESE, values_price[0]=1.5 and values_product_id[0]=0.
	 */
	private void edit(Category data) {
		ContentValues values = new ContentValues();
		values.put(Synchronization.TYPE, _ProductCategorySync.TYPE);
		values.put("name", data.getName());
		values.put("callback", String.valueOf(1));
		values.put("max-quantity", String.valueOf(data.getQuantity()));
		values.put("compulsory", String.valueOf(data.isCompulsory()?1:0));
		// Index i matches the option's order in data.getOptions(), so all three fields of one
		// option share a suffix.
		for (int i=0;i<data.getOptions().size();i++) {
			values.put("values_product_id["+i+"]", String.valueOf(0));
			values.put("values_product["+i+"]", data.getOptions().get(i).getName());
			values.put("values_price["+i+"]", String.valueOf(data.getOptions().get(i).getPrice()));
		}
		// Only a positive id selects UPDATE and adds the id field. The -99 the dialog uses for a
		// new category, or an id of 0, falls through to ADD.
		if (data.getId() > 0) {
			values.put("id", data.getId());
			values.put(Synchronization.ACTION, Synchronization.UPDATE);
			progressDialog.setTitle(getString(R.string.is_editing));
			progressDialog.show();
			Synchronization.operate(ctx, Synchronization.UPDATE, handler, values);
		} else {
			values.put(Synchronization.ACTION, Synchronization.ADD);
			progressDialog.setTitle(getString(R.string.adding_in_progress));
			progressDialog.show();
			Synchronization.operate(ctx, Synchronization.ADD, handler, values);
		}
	}

	/**
	 * Nothing is sent until the user confirms; the Callable then sends a DELETE carrying the id as
	 * a string, and onDeleted completes the local removal.
	 */
	private void delete(final Category data) {
		AlertView.confirmAlert(R.string.ok, R.string.cancel,
				data.getName(),
				getString(R.string.confirm_delete),
				ctx,
				new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						progressDialog.setTitle(getString(R.string.is_removing));
						progressDialog.show();
						ContentValues values = new ContentValues();
						values.put(Synchronization.ACTION, Synchronization.DELETE);
						values.put(Synchronization.TYPE, _ProductCategorySync.TYPE);
						values.put(Synchronization.ID, String.valueOf(data.getId()));
						Synchronization.operate(ctx, Synchronization.DELETE, handler, values);
						return null;
					}
				},
				null
		);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_edit_options, menu);
		// Menu inflation happens before the super call, so the help entry handled in
		// onOptionsItemSelected is present.
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Replaces the shown categories with a fresh read from the local database; the notify call is
	 * needed because the list is changed in place.
	 */
	public void list() {
		items.clear();
		items.addAll(AppSingleton.getInstance().database.productCategoryHelper.getOptions(true));
		adapter.notifyDataSetChanged();
	}

    /**
     * Shows one row per category in items, with its name, maximum entry count and compulsory flag,
     * and the short names of its products.
     */
    class LineAdapter extends RecyclerView.Adapter<LineAdapter.ViewHolder> {

        /**
         * View holder class
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView printerName, printerConnection, printerType;
            ImageButton deletePrinter, editPrinter;

            /**
             * Listeners are attached once per holder and read the row's tag at click time, so a
             * recycled holder acts on the category bound last, not the one it was created for.
             */
            ViewHolder(final View view, final ItemProductOptionsActivity activity) {
                super(view);
                printerName = (TextView) view.findViewById(R.id.PrinterName);
                printerConnection = (TextView) view.findViewById(R.id.PrinterConnection);
                printerType = (TextView) view.findViewById(R.id.PrinterType);
                deletePrinter = (ImageButton) view.findViewById(R.id.deletePrinter);
                editPrinter = (ImageButton) view.findViewById(R.id.editPrinter);

                deletePrinter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Category category = (Category) view.getTag();
                        activity.delete(category);
                    }
                });

                editPrinter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is stored in the activity field, so onAdded can dismiss it
                        // later.
                        saleMethodDialog = new ProductOptionDialog((Category) view.getTag());
                        saleMethodDialog.show();
                    }
                });
            }
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.printer_adapter, parent, false);

            return new ViewHolder(itemView, ItemProductOptionsActivity.this);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // For example, a compulsory category with quantity 3 shows the maximum_entry text, " :
            // 3", then " / " and the compulsory text.
            Category category = items.get(position);
            holder.printerName.setText(items.get(position).getName());
            holder.printerConnection.setText("");
            ArrayList<String> connexion = new ArrayList<>();
            connexion.add(ctx.getString(R.string.maximum_entry)+" : "+items.get(position).getQuantity());
            if (items.get(position).isCompulsory())
                connexion.add(ctx.getString(R.string.compulsory));
            if (connexion.isEmpty()) {
                holder.printerConnection.setVisibility(View.GONE);
            } else {
                holder.printerConnection.setVisibility(View.VISIBLE);
                holder.printerConnection.setText(Tools.implode(" / ", connexion));
            }

            // The product line is hidden when the category has no products, instead of showing an
            // empty line.
            ArrayList<String> products = new ArrayList<>();
            for (FormulaProduct formulaProduct : category.getProducts()) {
                products.add(formulaProduct.getProduct().getShortName());
            }
            if (products.isEmpty()) {
                holder.printerType.setVisibility(View.GONE);
            } else {
                holder.printerType.setVisibility(View.VISIBLE);
                holder.printerType.setText(Tools.implode(", ", products));
            }

            // Set last because the holder's click listeners read the category from this tag.
            holder.itemView.setTag(category);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = View.inflate(ctx, R.layout.printer_adapter, null);
			TextView title = (TextView) convertView.findViewById(R.id.adapter_datas_title);
			TextView subTitle = (TextView) convertView.findViewById(R.id.adapter_datas_subtitle);
			ImageView image = (ImageView) convertView.findViewById(R.id.imageView1);
			image.setImageResource(R.drawable.ic_list_rubric);
			title.setText(items.get(position).getName());
			subTitle.setText("");

			ArrayList<String> connexion = new ArrayList<>();
			connexion.add(ctx.getString(R.string.maximum_entry)+" : "+items.get(position).getQuantity());
			if (items.get(position).isCompulsory())
				connexion.add(ctx.getString(R.string.compulsory));
			connexion.add(items.get(position).getProducts().size()+" "+ctx.getString(R.string.sections_options_values));
			if (connexion.isEmpty()) {
				subTitle.setVisibility(View.GONE);
			} else {
				subTitle.setVisibility(View.VISIBLE);
				subTitle.setText(Tools.implode(" / ", connexion));
			}

			return convertView;
		}

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

	/**
	 * Edit form for one category: name, maximum quantity, compulsory flag and a list of option
	 * values. The values can be added with the neutral button and removed by clicking their row.
	 */
	private class ProductOptionDialog extends MyDialog {
		private ArrayList<ProductOption> options;
		private Category category;
		private AlertDialog dialog;
        private RecyclerView recyclerView;
        private MyAdapter mAdapter;
		private EditText quantity;
		private EditText name;
		private CheckBox compulsory;

		/**
		 * For an existing category, each product becomes a ProductOption named by its short name,
		 * with its points used as the price.
		 */
		private ProductOptionDialog(final Category data) {
			super(ctx, View.inflate(ctx, R.layout.product_option_dialog, null), R.string.valid, R.string.back, R.string.sections_options_add_value);
			category = data;
			options = new ArrayList<>();
			if (category != null) {
				for (FormulaProduct product : category.getProducts()) {
					options.add(new ProductOption(product.getProduct().getShortName(), product.getPoints()));
				}
			}
			// The neutral button opens a prompt for a new value. Blank input is ignored, and other
			// input is trimmed and upper-cased in the default locale before being appended.
			setNeutralVisibility(View.VISIBLE);
			setNeutralListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					new PromptOptionValueDialog(ctx, R.string.sections_options_add_value) {
						@Override
						public boolean onOkClicked(String input, double price) {
							if (!input.trim().isEmpty()) {
								options.add(new ProductOption(input.trim().toUpperCase(Locale.getDefault()), price));
								mAdapter.notifyDataSetChanged();
							}
							// Returns true whether or not a value was added.
							return true;
						}
					}.show();
				}
			});
			// Builds a new Category from the form and hands it to edit(). The dialog stays open
			// until onAdded dismisses it, so a failed request leaves the form filled in.
			setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					// Falls back to 1 when the field cannot be parsed. For example, empty text or
					// "abc" gives 1, and "3" gives 3.
					int max = 1;
					try {
						max = Integer.valueOf(quantity.getText().toString());
					} catch (NumberFormatException nfe) {

					}
					String cName = name.getText().toString();
					// A new category gets id -99, which is not positive, so edit() sends an ADD.
					Category cat = new Category(category!=null?category.getId():-99, cName, max, compulsory.isChecked());
					cat.setOptions(options);
					edit(cat);
				}
			});
			setNegativeListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
				}
			});

			// These lookups come after the listeners are set, which works because the listeners
			// only read the fields when clicked.
			name = (EditText) getView().findViewById(R.id.editText1);
			quantity = (EditText) getView().findViewById(R.id.editText2);
			compulsory = (CheckBox) getView().findViewById(R.id.checkBox1);

            recyclerView = (RecyclerView) getView().findViewById(android.R.id.list);
            recyclerView.setLayoutManager(new LinearLayoutManager(ctx));

            // The adapter receives this same options list, so values added by the neutral button
            // and rows removed by the adapter both change the list that the confirm button sends.
            mAdapter = new MyAdapter(options);
            recyclerView.setAdapter(mAdapter);

			// Prefilled only when editing; for a new category the quantity field stays empty,
			// which the confirm button turns into 1.
			if (category != null) {
				name.setText(category.getName());
				quantity.setText(String.valueOf(category.getQuantity()));
				compulsory.setChecked(category.isCompulsory());
			}
			get().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}

        /**
         * Shows each option value with its price. Clicking a row asks for confirmation and then
         * removes that value from the shared list.
         */
        public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
            private ArrayList<ProductOption> options;

            // Provide a reference to the views for each data item
            public class ViewHolder extends RecyclerView.ViewHolder {

                public View view;
                public TextView mTextViewName, mTextViewPrice, mTextViewQty;

                public ViewHolder(View v) {
                    super(v);

                    view = v;
                    mTextViewName = (TextView) v.findViewById(android.R.id.text1);
                    mTextViewPrice = (TextView) v.findViewById(R.id.price);
                    mTextViewQty = (TextView) v.findViewById(R.id.quantity);
                }
            }

            // Provide a suitable constructor (depends on the kind of dataset)
            public MyAdapter(ArrayList<ProductOption> myDataset) {
                // Keeps the reference it is given, without copying it.
                options = myDataset;
            }

            // Create new views (invoked by the layout manager)
            @Override
            public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
                // create a new view
                LayoutInflater inflater = LayoutInflater.from(
                        parent.getContext());
                View v = inflater.inflate(R.layout.adapter_option_square, parent, false);

                ViewHolder vh = new ViewHolder(v);
                return vh;
            }

            // Replace the contents of a view (invoked by the layout manager)
            @Override
            public void onBindViewHolder(final ViewHolder holder, int position) {
                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertView.confirmAlert(R.string.ok, R.string.cancel,
                                getString(R.string.delete),
                                getString(R.string.confirm_delete),
                                ctx,
                                new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        // The position is read again when the user confirms,
                                        // because rows may have moved or been removed while the
                                        // confirmation was open; NO_POSITION means the row is
                                        // gone, and nothing is removed.
                                        int pos = holder.getAdapterPosition();
                                        if (pos == RecyclerView.NO_POSITION) return null;
                                        options.remove(pos);
                                        notifyDataSetChanged();
                                        return null;
                                    }
                                },
                                null
                        );
                    }
                });
                // The quantity column is not used for option values and always shows a dash.
                holder.mTextViewQty.setText("-");
                holder.mTextViewName.setText(options.get(position).getName());
                // The price is shown as "+", then the value rounded by Tools.roundDecimals, then
                // the currency symbol.
                holder.mTextViewPrice.setText("+" + Tools.roundDecimals(ctx, options.get(position).getPrice()) + MyCurrency.getSymbol(ctx));
            }

            // Return the size of your dataset (invoked by the layout manager)
            @Override
            public int getItemCount() {
                return options.size();
            }


        }
	}

}
