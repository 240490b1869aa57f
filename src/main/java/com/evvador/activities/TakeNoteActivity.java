/*
 * Runs the order-taking screen for one ticket, held in the inherited ticketToEdit field that every
 * handler reads and changes. onCreate wires views, bottom menus, swipe gestures and the product
 * grid, then calls initialize, which loads the note named by the "NOTE" extra or inserts a new one
 * and attaches client and info-note data. Products reach the ticket through addOrderable, which
 * may first open price, quantity, menu or option dialogs or run a background barcode fetch, and
 * then calls addToList. Scanned and typed codes go through _handleBarCode. Leaving goes through
 * saveOrder at a chosen level, or destroys an unsaved new ticket.
 */
package com.evvador.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.activities.datas.ClientActivity;
import com.evvador.activities.datas.EditClientActivity;
import com.evvador.activities.datas.EditProductActivity;
import com.evvador.activities.datas.ItemProductActivity;
import com.evvador.adapter.ArrayAdapterWithIcon;
import com.evvador.adapter.OrderAdapter;
import com.evvador.adapter.OrderableRecyclerView;
import com.evvador.datas.BalanceQRScan;
import com.evvador.datas.BalanceScan;
import com.evvador.datas.InfoNote;
import com.evvador.datas.LicenceManager;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Note;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Orderable;
import com.evvador.datas.Product;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.Service;
import com.evvador.datas.clients.Client;
import com.evvador.datas.logs.UserLog;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.AskPriceDialog;
import com.evvador.dialogs.InfoNoteDialog;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.OptionsDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.dialogs.productoptions.ChooseMenuTabletDialog;
import com.evvador.dialogs.productoptions.ChooseOptionDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.manager.AutomaticPrintingManager;
import com.evvador.manager.DisplayScreenManager;
import com.evvador.manager.FavoritePaymentMeanManager;
import com.evvador.manager.LogManager;
import com.evvador.manager.RequestCodeManager;
import com.evvador.manager.ScannerManager;
import com.evvador.manager.ServiceManager;
import com.evvador.manager.TicketManagement;
import com.evvador.manager.UserLogManager;
import com.evvador.preferences.GridSizeSettings;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.service.PrintService;
import com.evvador.tools.BarCodeScannerIntent;
import com.evvador.tools.IntentResult;
import com.evvador.tools.POSDevices;
import com.evvador.tools.SwipeDetector;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.CustomerDisplayFragment;
import com.evvador.utility.MyApplication;
import com.evvador.utility.SnackBarWrapper;
import com.google.zxing.integration.android.IntentIntegrator;
import com.alnolix.pclservice.TransactionIn;
import com.alnolix.pclservice.TransactionOut;
import com.valnetix.Intern_Operation;
import com.valnetix.TracingDatabaseManager;
import com.valnetix._MainTracingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class TakeNoteActivity extends ContextClientActivity implements TakeOrderInterface, IngenicoTransactionInterface, BarcodeHandlerInterface, VolumeHandlerInterface, AutomaticLogOutInterface {
	/**
	 * Tag passed to every Log call in this class.
	 */
	protected static String TAG = "TakeNoteActivity";

	/**
	 * Set to true only in initialize, when no stored note was loaded and a fresh one was inserted;
	 * read back through isCreationMode.
	 */
	public boolean creationMode = false;
	/**
	 * True once initialize finds an ORDER_JSON extra and fills the new ticket from it.
	 */
	public boolean orderMode = false;
	public static boolean HAS_FAVORITES = false;
	/**
	 * Id of the note being edited. It holds -99 until initialize copies the "NOTE" extra into it;
	 * a value of zero or less means a new ticket, which the back-button "do not save" branch
	 * destroys.
	 */
	private long editNote;
    public OrderAdapter orderAdapter;
	public AbsListView listOrderItems;
	/**
	 * The activity itself, set in onCreate before initialize runs, because dialogs and database
	 * helpers below take it as their context.
	 */
	private Activity ctx;
	private Bundle bundle;
	private Service service;
    private SaleMethod currentSaleMethod;
	private LogManager logManager;
    /**
     * Info notes defined for the current sale method, loaded in initialize and handed to every
     * InfoNoteDialog so the user can fill mandatory fields.
     */
    private ArrayList<InfoNote> smInformations;
	private FavoritePaymentMeanManager favoritePaymentMeanManager;
	private Button closeBtn, chargeBtn, infoChargeBtn, infoUnderChargeBtn, memorizeBtn, lastClientBtn, smBtn, logBtn;

    private ImageButton imageButtonCameraScan;

	private Toolbar toolbarTop;
	private BottomNavigationView bottomNavigationView, bottomNavigationViewSub;
    private ScannerManager scannerManager;

	/**
	 * One-shot callback run after a client is picked through PICK_CLIENT_REQUEST, then reset to
	 * null so it cannot fire twice.
	 */
	private Callable clientCallable = null;
	private TextView headerDetail;
	private LinearLayout infoChargeLayout;
    /*
		Tablet part below
	 */

    private GridLayoutManager gridLayoutManagerForProducts;

    /**
     * Adapter of the product grid. The span lookup installed in onCreate queries it, and
     * initialize creates it with an empty list.
     */
    private OrderableRecyclerView recyclerViewAdapterForProducts;
    private RecyclerView recyclerViewForProducts;
	/**
	 * Public so the interface getter below can hand it to collaborators.
	 */
	public LinearLayout progressBar;
	private RubricListFragment rubricListFragment;

	@Override
	public LinearLayout getProgressBar() {
		return progressBar;
	}

	@Override
	public Bundle getBundle() {
		return bundle;
	}

	@Override
	public  OrderAdapter getOrderAdapter() {
		return orderAdapter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_order);

		// Intent extras. Later code calls bundle.getLong without a null check, so every launch
		// must carry extras; autoOpen supplies at least SALE_METHOD.
		bundle = getIntent().getExtras();

		// Placeholder until initialize stores the real note id.
		editNote = -99;
		ctx = this;

        // Current service, whose date bounds the licence ticket count and the self-mode
        // statistics.
        service = ServiceManager.getInstance().getCurrent();
        recyclerViewForProducts = findViewById(R.id.recycler_view);
        listOrderItems = findViewById(R.id.list_order_items);
        // The list shows the empty_order_list view whenever the adapter has no lines.
        listOrderItems.setEmptyView(findViewById(R.id.empty_order_list));

		progressBar = findViewById(R.id.progressBar);
		headerDetail = findViewById(R.id.headerDetail);
		infoChargeBtn = findViewById(R.id.infoChargeBtn);
		infoUnderChargeBtn = findViewById(R.id.infoUnderChargeBtn);
		imageButtonCameraScan = findViewById(R.id.ImageButtonCameraScan);
		memorizeBtn = findViewById(R.id.memorizeBtn);
		lastClientBtn = findViewById(R.id.lastClientBtn);
		infoChargeLayout = findViewById(R.id.infoChargeLayout);
		chargeBtn = findViewById(R.id.chargeBtn);
		logBtn = findViewById(R.id.button_log);
		smBtn = findViewById(R.id.button_sale_method);
		closeBtn = findViewById(R.id.closeBtn);
        // The rubric fragment may be absent on some layouts, so initialize checks it for null
        // before use.
        rubricListFragment = (RubricListFragment) getFragmentManager().findFragmentById(R.id.RubricListFragment);

		toolbarTop = findViewById(R.id.toolbar_top);
		// The log button exists only on some layouts. Without it logManager stays null, and both
		// _logIn and the login branch of _handleBarCode are skipped.
		if (logBtn != null) {
			logManager = new LogManager(this, logBtn);
			logManager.initialize();
			logManager.updateLogButton();
		}
		setSupportActionBar(toolbarTop);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		bottomNavigationView = findViewById(R.id.bottom_navigation);
		bottomNavigationViewSub = findViewById(R.id.bottom_navigation_sub);
        // Both bottom bars forward item ids to onOptionsItemSelected(int), so they trigger the
        // same actions as the toolbar menu. prepareOptionsMenu runs here before initialize, so the
        // tablet client title is skipped while ticketToEdit is still null.
        if(bottomNavigationView != null) {
			prepareOptionsMenu(bottomNavigationView.getMenu());
            bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    return onOptionsItemSelected(item.getItemId());
                }
            });
        }
        if(bottomNavigationViewSub != null) {
			prepareOptionsMenu(bottomNavigationViewSub.getMenu());
            bottomNavigationViewSub.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    return onOptionsItemSelected(item.getItemId());
                }
            });
        }

        // The column count comes from the stored grid preference, which _handleVolume later
        // changes before calling setUpGridSize.
        gridLayoutManagerForProducts = new GridLayoutManager(this, GridSizeSettings.getColumns(ctx));
        gridLayoutManagerForProducts.setOrientation(RecyclerView.VERTICAL);
        // Header positions span the whole row and products take one cell. With 4 columns, a header
        // uses all 4 spans and the products below fill them one each.
        gridLayoutManagerForProducts.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return recyclerViewAdapterForProducts.isItemHeader(position) ?
                        gridLayoutManagerForProducts.getSpanCount() : 1;
            }
        });
        recyclerViewForProducts.setLayoutManager(gridLayoutManagerForProducts);
        recyclerViewForProducts.setHasFixedSize(true);

        scannerManager = new ScannerManager();

		// The sale method comes from the SALE_METHOD extra. getLong returns 0 when the key is
		// absent.
		currentSaleMethod = AppSingleton.getInstance().database.saleMethodHelper.get(bundle.getLong("SALE_METHOD"));
        // Layouts with a sale-method button show the name on it, disabled. Other layouts show the
        // name as the action bar subtitle.
        if(smBtn != null) {
            smBtn.setText(currentSaleMethod.getName());
            smBtn.setEnabled(false);
        }
        else {
            getSupportActionBar().setSubtitle(currentSaleMethod.getName());
        }
		// Absent extras read as 0, which initialize treats as "create a new note", "no client" and
		// "no info value".
		initialize(
				bundle.getLong("NOTE"),
				bundle.getLong("CLIENT"),
				bundle.getInt("INFO_NOTE_VALUE"),
				bundle.getLong("INFO_NOTE_ID")
		);

		// SWIPE FOR ORDER ITEM
		final SwipeDetector swipeDetector = new SwipeDetector();

		// The detector is also the touch listener, so the click handler below can ask whether the
		// finishing touch was a horizontal swipe.
		listOrderItems.setOnTouchListener(swipeDetector);
		listOrderItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Lines whose orderable carries a Leni ID ignore taps and swipes entirely.
				if(ticketToEdit.getDetails().get(position).getOrderable().getLeniID() != null)
					return;

				if(swipeDetector.horizontalSwipeDetected()) {
					// A left-to-right swipe adds one unit. The other direction removes one, and
					// when decrement returns false the whole line is removed through the ticket.
					if (swipeDetector.getAction() == SwipeDetector.Action.LR) {
						ticketToEdit.getDetails().get(position).increment(ticketToEdit.getIdentification());
						orderAdapter.notifyDataSetChanged();
					}
					else {
                        if(ticketToEdit.getDetails().get(position).decrement(ticketToEdit.getIdentification())) {
                            orderAdapter.notifyDataSetChanged();
                        }
                        else {
                            ticketToEdit.remove(ctx, orderAdapter, recyclerViewAdapterForProducts, position);
                        }
					}
				}
				else {
					// A plain tap opens the per-line options dialog on the same ticket and
					// adapter.
					new OptionsDialog(TakeNoteActivity.this, position, ticketToEdit, orderAdapter).show();
				}
			}
		});
		listOrderItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// A long press deletes the line at once. Returning true consumes the event, so the
				// click handler does not also fire.
				ticketToEdit.remove(ctx, orderAdapter, recyclerViewAdapterForProducts, position);
				return true;
			}
		});
		if(imageButtonCameraScan != null) {
			// The scan button is hidden on devices that report no camera feature.
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				imageButtonCameraScan.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						Tools.takePhoto(TakeNoteActivity.this);
					}
				});
			} else {
				imageButtonCameraScan.setVisibility(View.GONE);
			}
		}

		if(memorizeBtn != null) {
			memorizeBtn.setOnClickListener(null);
			memorizeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Memorize saves the ticket as ONGOING through saveEvent, which first asks for
					// any missing mandatory info.
					saveEvent();
				}
			});
		}

		// The last-client shortcut appears only when HomeActivity kept a client from an earlier
		// pick or scan in this session.
		if (lastClientBtn != null && HomeActivity.lastClient != null)
			lastClientBtn.setVisibility(View.VISIBLE);

	}

	/**
	 * Builds the ticket state and adapters. It resets orderMode, loads or creates the note,
	 * records a tracing line, sets the header, attaches the client, and finally creates the
	 * product grid adapter. The bundle must already be set, because the sale-method info notes are
	 * read from it again here.
	 */
	@Override
	public void initialize(long editNote, long idClient, int informationsValue, long informationsId) {

        // Resets the customer display to its home state before a ticket is shown.
        DisplayScreenManager.home(ctx);

		SnackBarWrapper.showPrintTicket(findViewById(R.id.coordinator), this);

		if(rubricListFragment != null) {
            rubricListFragment.initialize();
        }

        orderMode = false;
        smInformations = AppSingleton.getInstance().database.infoNoteHelper.getInBySm(bundle.getLong("SALE_METHOD"));

		// Cleared first so that a failed lookup, where noteHelper.get returns null, falls through
		// to creating a new ticket.
		ticketToEdit = null;
			this.editNote = editNote;

			if (this.editNote > 0) {
				ticketToEdit = AppSingleton.getInstance().database.noteHelper.get(this.editNote, true);
			}

			if (ticketToEdit == null) {

				// On a non-premium licence, LicenceRestrictedDialog is shown when the service date
				// already has at least the licence maximum of tickets. The code below still runs
				// in this call.
				if (!LicenceManager.getCurrentLicence(ctx).equals("premium")) {
					if (AppSingleton.getInstance().database.noteHelper.count(service.getDate()) >= LicenceManager.getTicketsMax(ctx)) {
						new LicenceRestrictedDialog(this, R.string.restricted_tickets, true).show();
					}
				}
				creationMode = true;
				ticketToEdit = Note.newInstance(this, service, currentSaleMethod, false);
				ticketToEdit.setInfoNotes(smInformations);
				// The info value is applied only when positive. For example, INFO_NOTE_VALUE 0
				// leaves every info note as the sale method defined it.
				if (informationsValue > 0)
					ticketToEdit.setInfoNote(informationsId, informationsValue);
				// An ORDER_JSON extra marks an incoming order, whose lines are read into the
				// ticket. A parse failure shows a retry error and finishes the activity.
				if (bundle.getString("ORDER_JSON") != null) {
					orderMode = true;
					try {
						TakeOrderActivity.getJsonOrder(ctx, ticketToEdit, new JSONObject(bundle.getString("ORDER_JSON")));
					} catch (Exception e) {
						Log.e(TAG, "Exception" + e.getMessage());
						AlertView.showError(R.string.error_retry, ctx);
						finish();
					}
				}

				// The new ticket is persisted at once and takes the row id that insert returns.
				ticketToEdit.setId(AppSingleton.getInstance().database.noteHelper.insert(ctx, ticketToEdit));


			}

			// A tracing entry of type ORDER_EDIT, keyed by the ticket identification under data_1,
			// is written for both new and loaded tickets.
			HashMap<String, String> compatibility = new HashMap<>();
			compatibility.put("data_1", ticketToEdit.getIdentification()); // ticket ID

			_MainTracingManager.getInstance(ctx).addCode(ctx, Intern_Operation.ORDER_EDIT, TracingDatabaseManager.getJsonLine(ctx, Intern_Operation.ORDER_EDIT, compatibility).toString());

			// Tickets at CLOSED level or above are not editable here, so the activity finishes.
			if (ticketToEdit.getLevel() >= Note.CLOSED)
				finish();

			// NCR
			if (POSDevices.isNCRPos()) {
				// The customer display fragment is kept in a static field so addToList can scroll
				// and refresh it as lines are added.
				SplashActivity.ncrDisplay = new CustomerDisplayFragment(ctx, 1, ticketToEdit);
			}

			InfoNote note = null;
			// The header shows the table info name and value when that value is non-empty, and
			// otherwise the ticket identification. It goes into headerDetail when the layout has
			// one, else into the action bar title.
			if ((note = ticketToEdit.getTableInformation(ctx)) != null && note.getValue() != null && !note.getValue().isEmpty()) {
				if(headerDetail != null)
					headerDetail.setText(note.getName() + " " + note.getValue());
				else
					getSupportActionBar().setTitle(note.getName() + " " + note.getValue());
			} else {
				if(headerDetail != null)
					headerDetail.setText(ticketToEdit.getIdentification());
				else
					getSupportActionBar().setTitle(ticketToEdit.getIdentification());
			}

			// The line adapter wraps ticketToEdit itself, so swipes, dialogs and addToList only
			// need to notify it after changing the ticket.
			orderAdapter = new OrderAdapter(this, ticketToEdit);
			listOrderItems.setAdapter(orderAdapter);

			// START OBLIGATORY LAUNCH
			if (ticketToEdit.getInfoNotes().size() > 0 && !ticketToEdit.hasValidInformations()) {
				_launchEditInformations();
			}


			// A positive CLIENT extra loads that client, remembers it as lastClient for the
			// shortcut button, and attaches it to the ticket.
			if (idClient > 0) {
				Client client = AppSingleton.getInstance().database.clientHelper.getByID(idClient);
				HomeActivity.lastClient = client;
				ticketToEdit.setClient(ctx, client, true);
			}

		// The favorite payment means are bound to this ticket. cash later uses them to charge a
		// client account in self mode.
		favoritePaymentMeanManager = new FavoritePaymentMeanManager(this);
		favoritePaymentMeanManager.init(ticketToEdit);

		// Runs after any client attachment above, so the toast, the charge label and the menu
		// title reflect it.
		setUpClient();

		InfoNote info = ticketToEdit.getPeopleInformation(ctx);
		// In self mode, the header shows the service statistics instead. When the ticket has a
		// people info note and the layout has the charge panel, its buttons are shown.
		if(MyApplication.INFORMATIONS != null && MyApplication.INFORMATIONS.isSelfMode()) {
			String infoClient = AppSingleton.getInstance().database.noteHelper.getNoteInformationStatistic(ctx, service.getDate(), false);
			if(headerDetail != null)
				headerDetail.setText(infoClient);
			if (info != null && infoChargeLayout != null) {
				infoChargeLayout.setVisibility(View.VISIBLE);
				infoChargeBtn.setVisibility(View.VISIBLE);
				infoChargeBtn.setText(info.getName());
				infoUnderChargeBtn.setText("S/" + info.getName());
				// Each tap adds one person. A missing or non-numeric value throws and resets the
				// count to 1. For example, a value of "3" becomes 4, and the label reads "4 S/"
				// followed by the info name.
				infoUnderChargeBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						InfoNote detail = null;
						try {
							detail = ticketToEdit.getPeopleInformation(ctx);
							ticketToEdit.setPeopleInformation(ctx, Integer.valueOf(detail.getValue()) + 1);
						}
						catch (Exception e) {
							ticketToEdit.setPeopleInformation(ctx, 1);
						}
						infoUnderChargeBtn.setText(ticketToEdit.getPeopleInformation(ctx).getValue() + " S/" + info.getName());
						infoChargeBtn.setVisibility(View.INVISIBLE);
					}
				});
			}
		}

        // The product grid adapter starts with an empty list and shares ticketToEdit, which
        // addToList refreshes after every added line.
        recyclerViewAdapterForProducts = new OrderableRecyclerView(this, ticketToEdit, new ArrayList<Orderable>());
        recyclerViewForProducts.setAdapter(recyclerViewAdapterForProducts);
	}

	@Override
	public OrderableRecyclerView getRecyclerViewAdapterForProducts() {
		return recyclerViewAdapterForProducts;
	}

	@Override
	public void onItemLongClick(Orderable orderable) {

		// The description alert opens only for orderables with a non-empty description.
		if(!orderable.getDescription().isEmpty()) {
			AlertView.showAlert(orderable.getName(), orderable.getDescription(), ctx, null);
		}
	}

	@Override
	public void onItemClick(Orderable orderable) {

		// A grid tap adds one unit with prompts enabled and then clears the rubric search field.
		addOrderable(orderable, true, 1, 0);
		rubricListFragment.resetSearchField();
	}

    /**
     * Only tablets resize the grid. The column count is read back from the preference that
     * _handleVolume just wrote.
     */
    private void setUpGridSize() {

        if (AppSingleton.getInstance().isTablet) {

            int columns = GridSizeSettings.getColumns(ctx);
            gridLayoutManagerForProducts.setSpanCount(columns);
            recyclerViewAdapterForProducts.notifyDataSetChanged();
        }
    }

	/**
	 * Refreshes everything that depends on the attached client: a toast naming it, the charge
	 * button label, the options menu through invalidateOptionsMenu, and the line list.
	 */
	public void setUpClient() {

		if (ticketToEdit.getClient() != null) {
			Toast.makeText(ctx,
					String.format(ctx.getString(R.string.associated_client), ticketToEdit.getClient().toString()),
					Toast.LENGTH_SHORT).show();
		}

		// When MyApplication.INFORMATIONS is null, the NullPointerException is caught and the
		// charge label is left as it was.
		try {
			if(chargeBtn != null) {
				if (MyApplication.INFORMATIONS.isSelfMode() && ticketToEdit.getClient() != null)
					chargeBtn.setText(ctx.getString(R.string.client_account));
				else
					chargeBtn.setText(ctx.getString(R.string.charge_i));
			}
		}
		catch (NullPointerException e) {
			Log.e(TAG, "NullPointerException", e);
		}

		invalidateOptionsMenu();

		orderAdapter.notifyDataSetChanged();
	}

	@Override
	public void setClientCallable(Callable callable) {
		clientCallable = callable;
	}

	/**
	 * Offers four actions for a code that matched nothing. Each passes the code as the
	 * "product_barcode" extra. The product screens answer with EDIT_PRODUCT_REQUEST and the client
	 * screens with PICK_CLIENT_REQUEST, both handled in onActivityResult.
	 */
	private void contextBarCodeMenu(final String sequence) {

		String[] menuItems = {
				ctx.getString(R.string.dialog_context_barcode_add_product),
				ctx.getString(R.string.dialog_context_barcode_update_product),
				ctx.getString(R.string.dialog_context_barcode_add_client),
				ctx.getString(R.string.dialog_context_barcode_update_client)
		};

		// Icons run parallel to menuItems, so entry i shows icon i.
		Integer[] pictureId = {
				R.string.fa_icon_plus,
				R.string.fa_icon_edit,
				R.string.fa_icon_user_plus,
				R.string.fa_icon_edit
		};

		final ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(ctx, menuItems, pictureId);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(sequence).setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Item indexes follow menuItems: 0 new product, 1 update product, 2 new client, 3
				// update client.
				if (item == 0) {
					Intent openProduct = new Intent(ctx, EditProductActivity.class);
					openProduct.putExtra("product_barcode", sequence);
					openProduct.putExtra("instant_edit", true);
					startActivityForResult(openProduct, RequestCodeManager.EDIT_PRODUCT_REQUEST);
				}
				else if (item == 1) {
					Intent openProduct = new Intent(ctx, ItemProductActivity.class);
					openProduct.putExtra("product_barcode", sequence);
					startActivityForResult(openProduct, RequestCodeManager.EDIT_PRODUCT_REQUEST);
				}
				else if (item == 2) {
					Intent openClient = new Intent(ctx, EditClientActivity.class);
					openClient.putExtra("product_barcode", sequence);
					openClient.putExtra("TICKET_MODE", true);
					startActivityForResult(openClient, RequestCodeManager.PICK_CLIENT_REQUEST);
				}
				else if (item == 3) {
					Intent openClient = new Intent(ctx, ClientActivity.class);
					openClient.putExtra("product_barcode", sequence);
					openClient.putExtra("instant_edit", true);
					startActivityForResult(openClient, RequestCodeManager.PICK_CLIENT_REQUEST);
				}
			}
		}).show();
	}

	@Override
	public void _handleVolume(int code) {

		int columns = GridSizeSettings.getColumns(ctx);

		// Volume down adds a column, which makes tiles smaller, and volume up removes one, within
		// MIN_COLUMN..MAX_COLUMN. For example, at 3 columns volume down stores "4". At a bound
		// nothing is stored, but the grid is still refreshed.
		if(code == KeyEvent.KEYCODE_VOLUME_DOWN && columns < GridSizeSettings.MAX_COLUMN) {
			LocalPreferenceManager.getInstance(ctx).putString("grid_product_size", String.valueOf(columns + 1));

		} else if(code == KeyEvent.KEYCODE_VOLUME_UP && columns > GridSizeSettings.MIN_COLUMN){
			LocalPreferenceManager.getInstance(ctx).putString("grid_product_size", String.valueOf(columns - 1));
		}
		setUpGridSize();
	}

	@Override
	public void _logIn() {

		// Login is possible only when the layout created a LogManager.
		if(logManager != null)
			logManager.logIn();
	}

	public void addOrderable(final Orderable orderable,
							 final boolean optionEnable,
							 final int quantity,
							 final float decimals) {

		// Same as the full overload with an empty comment, which adds no comment to the line.
		addOrderable(orderable, optionEnable, quantity, decimals, "");
	}

	/**
	 * Chooses how an orderable enters the ticket, in a fixed order: external-ID fetch, decimal
	 * quantity prompt, free price prompt, then a direct add. Passing optionEnabled false skips all
	 * three prompts. The dialogs and the fetch task call back with false, so they do not open
	 * again.
	 */
	public void addOrderable(final Orderable orderable,
							 final boolean optionEnabled,
							 final int quantity,
							 final float decimals,
							 final String comment) {

		final String externalID = orderable.getLeniID();
		OrderDetail detail;

		// For an orderable with an external ID, a barcode is fetched in the background. The task
		// re-enters here with options off and the barcode as the comment.
		if(optionEnabled && externalID != null) {

			new GetLeniBarcodeTask(orderable, externalID).execute();
			return;
		}

		if(orderable.getDecimals() > Orderable.NO_DECIMALS && optionEnabled) {

			// The quantity prompt starts at "1" and accepts signed decimals. An input of 0 adds
			// nothing, but the prompt still returns true.
			new PromptDialog(ctx, R.string.change_quantity, "1", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED, orderable.getDecimals()) {
				@Override
				public boolean onOkClicked(String input) {

					try {
						final float quantityDecimal = Float.valueOf(input);

						if (quantityDecimal != 0) {
							// The typed amount goes into the decimal quantity on a line of
							// quantity 1. For example, 0.75 gives quantity 1 with decimal 0.75. If
							// no user log exists, getLog() is null, the catch below logs it, and
							// the prompt returns false.
							final OrderDetail detail = new OrderDetail(OrderDetail.DEFAULT_ID, ticketToEdit.getCodeDevice(), UserLogManager.getInstance().getLog().getId(), ticketToEdit.getDetails().size() + 1, Tools.now(), orderable.clone(), 1, 0, "In", UUID.randomUUID().toString());
							detail.setQuantityDecimal(quantityDecimal);

							if(orderable.isFreePrice()) {
								new AskPriceDialog(ctx, detail.getOrderable()) {

									@Override
									public void onValid(ArrayList<AskPriceDialog.Detail> details) {

										// Each entry gets its own line and orderable, so each keeps its own price.
										for(AskPriceDialog.Detail priceDetail: details) {
											try {
												OrderDetail line = new OrderDetail(OrderDetail.DEFAULT_ID, ticketToEdit.getCodeDevice(), detail.getLog(), ticketToEdit.getDetails().size() + 1, Tools.now(), orderable.clone(), 1, 0, "In", UUID.randomUUID().toString());
												line.setQuantityDecimal(quantityDecimal);
												line.getOrderable().setPriceInEuros(priceDetail.price, ticketToEdit.getPointValue());
												// Index -1 appends, so decimal lines are never
												// merged into existing ones.
												addToList(-1, 1, line);
											} catch (CloneNotSupportedException e) {
												Log.e("AskPriceDialog", "CloneNotSupportedException", e);
											}
										}

										this.dismiss();
									}
								}.show();
							}
							else
								addToList(-1, 1, detail);
						}

					} catch (Exception e) {
						// Any failure, including an unparsable input, makes onOkClicked return
						// false.
						Log.e(TAG, "Exception", e);
						return false;
					}

					return true;
				}
			}.show();

			return;
		}

		if(orderable.isFreePrice() && optionEnabled) {
			new AskPriceDialog(this, orderable) {

				@Override
				public void onValid(ArrayList<AskPriceDialog.Detail> details) {

					// The price is set on the shared orderable before cloning, so each clone
					// carries its entry's price. For example, entries 2×3.50 and 1×5.00 produce
					// two re-entries, with quantities 2 and 1.
					for(AskPriceDialog.Detail priceDetail: details) {
						orderable.setPriceInEuros(priceDetail.price, ticketToEdit.getPointValue());
						try {
							addOrderable(orderable.clone(), false, priceDetail.quantity, 0);
						} catch (CloneNotSupportedException e) {
							Log.e("AskPriceDialog", "CloneNotSupportedException", e);
						}
					}

					this.dismiss();
				}
			}.show();
			return;
		}

		try {
			// With no user logged in, the log id falls back to -99. The position is one-based
			// (size + 1), and DEFAULT_ID is passed as the id of the new detail.
			detail =
					new OrderDetail(OrderDetail.DEFAULT_ID, ticketToEdit.getCodeDevice(), UserLogManager.getInstance().getLog() != null ? UserLogManager.getInstance().getLog().getId() : -99, ticketToEdit.getDetails().size() + 1, Tools.now(), orderable.clone(), quantity, 0, "In", UUID.randomUUID().toString());

			// A comment is set only when non-empty. This is how GetLeniBarcodeTask stores the
			// fetched barcode on the line.
			if (!comment.isEmpty())
				detail.setComment(comment);

			// -1 tells addToList to append a new line.
			int index = -1;

			// FORMULA_PRODUCT goes through ChooseMenuTabletDialog and OPTIONS_PRODUCT through
			// chooseOption, both adding one unit. Only other types use the decimals argument and
			// cumulation.
			if (detail.getOrderable().getType() == Product.FORMULA_PRODUCT) {
				new ChooseMenuTabletDialog(this, detail, false) {

					@Override
					public void onValid(boolean isIncrement, OrderDetail detail) {
						addToList(-1, 1, detail);
					}
				};
			} else if (detail.getOrderable().getType() == Product.OPTIONS_PRODUCT) {
				chooseOption(detail);
			} else {
				if(decimals != 0)
					detail.setQuantityDecimal(decimals);

				// Cumulation is on unless preference_order_cumul is false. testCumul then returns
				// the index of a mergeable line, or -1. The new detail already holds the quantity,
				// and on a merge addToList adds that same quantity to the found line.
				addToList(
						(LocalPreferenceManager.getInstance(ctx).getBoolean("preference_order_cumul", true)
								? testCumul(detail) : index),
						quantity,
						detail
				);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

	/**
	 * Walks a multi-step option product. onNext reopens the dialog on the same detail for the next
	 * step, and onValid appends the finished line.
	 */
	private void chooseOption(OrderDetail detail) {

		new ChooseOptionDialog(this, detail, false) {
			@Override
			public void onValid(boolean isPrinted, OrderDetail detail) {
				addToList(-1, 1, detail);
			}

			@Override
			public void onNext(int index, OrderDetail detail) {
				chooseOption(detail);
			}
		};
	}

	@Override
	public boolean isCreationMode() {

		return creationMode;
	}

	public boolean isOrderMode() {

		return orderMode;
	}

	/**
	 * Appends or merges. With index -1, the ticket discount is copied onto the new line and index
	 * becomes its position. Otherwise the passed detail is replaced by the stored line and its
	 * quantity grows. For example, a line at index 2 with quantity 3 plus 2 becomes 5. Both paths
	 * then update the displays and scroll to index.
	 */
	@Override
	public void addToList(int index, int quantity, OrderDetail detail) {
			if (index == -1) {
				index = ticketToEdit.getDetails().size();
				detail.setDiscount(ticketToEdit.getDiscount());
				ticketToEdit.addDetail(detail);
			} else {
				detail = ticketToEdit.getDetails().get(index);
				detail.setQuantity(ticketToEdit.getIdentification(), detail.getQuantity() + quantity);
			}

			// The customer display receives the ticket and the line that was just added or
			// changed.
			DisplayScreenManager.order(ctx, ticketToEdit, detail);
			orderAdapter.notifyDataSetChanged(index);
            recyclerViewAdapterForProducts.notifyDataSetChanged();
			listOrderItems.smoothScrollToPosition(index);
			// The customer display fragment created in initialize is scrolled to the same position
			// and redrawn.
			if (POSDevices.isNCRPos())
				SplashActivity.ncrDisplay.smoothScrollToPosition(index);
			if (POSDevices.isNCRPos())
				SplashActivity.ncrDisplay.refresh();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// PICK_CLIENT_REQUEST returns a client and EDIT_PRODUCT_REQUEST a product, both started from
		// contextBarCodeMenu. EDIT_CLIENT_REQUEST and ACCOUNT_CLIENT_REQUEST reload the attached client
		// from the database after an edit.
		if (requestCode == RequestCodeManager.PICK_CLIENT_REQUEST && intent != null) {
			// The picked client is read from the CLIENT extra, remembered as lastClient, and
			// attached. The pending callable is cleared even if it throws.
			Client client = AppSingleton.getInstance().database.clientHelper.getByID(intent.getLongExtra("CLIENT", -1L));
			HomeActivity.lastClient = client;
			ticketToEdit.setClient(ctx, client, true);
			if (clientCallable != null) {
				try {
					clientCallable.call();
				} catch (Exception e) {
					Log.e(TAG, "Exception", e);
				}
				clientCallable = null;
			}

			setUpClient();

		} else if (intent != null && requestCode == RequestCodeManager.EDIT_PRODUCT_REQUEST) {

			// A product returned without a priced orderable for this sale method adds nothing.
			long idPro = intent.getLongExtra("PRODUCT", -99L);
			Orderable orderable = AppSingleton.getInstance().database.productHelper.getOrderable(ticketToEdit.getSaleMethod().getId(), idPro);
			if (orderable != null) {
				addOrderable(orderable, true, 1, 0);

			}
		} else if (requestCode == RequestCodeManager.ACCOUNT_CLIENT_REQUEST || requestCode == RequestCodeManager.EDIT_CLIENT_REQUEST) {

			// Reloads the client already attached to the ticket, by its id, so edits made on the
			// client screen show here.
			ticketToEdit.setClient(ctx, AppSingleton.getInstance().database.clientHelper.getByID(ticketToEdit.getClient().getId()), true);
			setUpClient();
		}

		// barcode scanner result
		if (requestCode == IntentIntegrator.REQUEST_CODE) {
			IntentResult scanResult = BarCodeScannerIntent.parseActivityResult(requestCode, resultCode, intent);
			if (scanResult != null && scanResult.getContents() != null) {
				String contents = scanResult.getContents();
				_handleBarCode(contents);
			}
		}
	}

	/**
	 * Finds an existing line the new detail can be merged into. A line qualifies only if it is not
	 * free, not yet sent, has no comment, and has the same points price, the same decimal quantity
	 * (a weighed label), the same user log and the same orderable id. The combined quantity must
	 * also stay within -9999..9999. For example, 9990 + 10 = 10000 fails, so a new line is made. The first match wins. Any exception, such as
	 * no user log, returns -1, which makes a new line.
	 */
	private int testCumul(OrderDetail detail) {
		Orderable orderable1 = detail.getOrderable();

		try {

			for (int i = 0; i < ticketToEdit.getDetails().size(); i++) {
				OrderDetail myDetail = ticketToEdit.getDetails().get(i);
				Orderable orderable2 = myDetail.getOrderable();

				if (ticketToEdit.getDetails().get(i).isFree() || ticketToEdit.getDetails().get(i).isSended()
						|| !ticketToEdit.getDetails().get(i).getComment().isEmpty()
						|| orderable1.getPriceInPoints() != orderable2.getPriceInPoints()
						|| detail.getQuantityDecimal() != myDetail.getQuantityDecimal()
						|| myDetail.getLog() != UserLogManager.getInstance().getLog().getId()
						|| orderable1.getId() != orderable2.getId()
						|| detail.getQuantity() + ticketToEdit.getDetails().get(i).getQuantity() > 9999
						|| detail.getQuantity() + ticketToEdit.getDetails().get(i).getQuantity() < -9999)
					continue;

				return i;
			}
		} catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return -1;
	}

	/**
	 * Applies the same preparation to the toolbar menu and to both bottom bars, so their client
	 * titles and print items stay in sync. setUpClient triggers this through
	 * invalidateOptionsMenu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		prepareOptionsMenu(menu);
		if(bottomNavigationView != null)
			prepareOptionsMenu(bottomNavigationView.getMenu());

		if(bottomNavigationViewSub != null)
			prepareOptionsMenu(bottomNavigationViewSub.getMenu());
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * On tablets, the client item title becomes the client name, a line break and the credit with
	 * the currency symbol. When the client's point value is not 1, " / " and the points balance
	 * followed by "P" are added. The prepare-print item is removed when no prepare printer exists.
	 */
	public void prepareOptionsMenu(Menu menu) {
		// ICON & BUTTONS TITLE
		if (AppSingleton.getInstance().isTablet && ticketToEdit != null) {
			String clientText = getString(R.string.client);
			if (ticketToEdit.getClient() != null) {
				clientText = ticketToEdit.getClient().toString() + "\n";
				String price = Tools.roundDecimals(ctx, ticketToEdit.getClient().getCreditAmount()) + MyCurrency.getSymbol(ctx);
				if (ticketToEdit.getClient().getPointValue() != 1)
					price += " / " + Tools.roundDecimals(ctx, ticketToEdit.getClient().getPointsAmount()) + "P";
				clientText += price;
			}
			MenuItem client = menu.findItem(R.id.menu_client_order);
			if (client != null)
				client.setTitle(clientText);
		}
		if(menu.findItem(R.id.menu_print_prepare) != null && !AppSingleton.getInstance().printService.havePrinter(DevicePrinter.DeviceType.Prepare)) {
			menu.removeItem(R.id.menu_print_prepare);
		}
	}

	public void lastClient(View view) {
		if (HomeActivity.lastClient != null) {
			// The last client is reloaded from the database by id, so the attached copy is
			// current. The button hides either way.
			ticketToEdit.setClient(ctx, AppSingleton.getInstance().database.clientHelper.getByID(HomeActivity.lastClient.getId()), true);
			setUpClient();
		}
		lastClientBtn.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// The hardware back key takes the same path as the on-screen back button.
		onBackPressed(null);
	}

	public void onBackPressed(View view) {

		// A ticket with lines asks for confirmation. "Memorize" saves at the current level and
		// finishes only when saveOrder succeeds. "Do not save" destroys only new tickets (editNote
		// of zero or less), then finishes.
		if (ticketToEdit.getDetails().size() > 0) {

			AlertView.confirmAlert(R.string.memorize, R.string.do_not_save, null, getString(R.string.confirm_save_order), ctx, new Callable<Void>() {
				@Override
				public Void call() throws Exception {

					if (saveOrder(ticketToEdit.getLevel()) > 0)
						finish();

					return null;
				}
			}, new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					if(editNote <= 0)
						TicketManagement.destroy(TakeNoteActivity.this, ticketToEdit);
					finish();

					return null;
				}
			});


		} else {

			// A ticket with no lines is destroyed and the screen closes without asking.
			TicketManagement.destroy(this, ticketToEdit);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_new_note, menu);
		return true;
	}

	@Override
	public long saveOrder(long level) {

		if (MyApplication.INFORMATIONS != null && MyApplication.INFORMATIONS.isMandatoryClient() && ticketToEdit.getClient() == null) {
			AlertView.showError(R.string.no_associated_client, ctx);
			return -1;
		} else if (!ticketToEdit.getDetails().isEmpty()) {

			ticketToEdit.setLevel(level);
			long newNoteId = AppSingleton.getInstance().database.noteHelper.insert(ctx, ticketToEdit);
			if (newNoteId > 0) {
				return newNoteId;

			} else {
				new MyAlertDialog(R.string.error, R.string.error_saving, ctx, null).show();
			}
		} else if(ticketToEdit.getLevel() == Note.ONGOING) {
			TicketManagement.destroy(this, ticketToEdit);
			return ticketToEdit.getId();
		}

		return -1;
	}

	public static void autoOpen(SaleMethod sm, Activity ctx) {
		// Opens a new ticket directly for sale methods flagged auto-open. Only SALE_METHOD is
		// passed, so initialize creates a fresh note.
		if(sm.isAutoOpen()) {
			Intent intent = new Intent(ctx, TakeNoteActivity.class);
			intent.putExtra("SALE_METHOD", sm.getId());
			ctx.startActivity(intent);
		}
	}

	public void peopleInfoCash(View view) {
		// Sets the people count to 1 before charging.
		ticketToEdit.setPeopleInformation(ctx, 1);
		cash(null);
	}

	@Override
	public void cash(View view) {

		if(MyApplication.INFORMATIONS != null && MyApplication.INFORMATIONS.isSelfMode() && ticketToEdit.getClient() != null) {
			favoritePaymentMeanManager.cash(MovementConstant.CLIENT_ACCOUNT);
		}
		else if (!ticketToEdit.hasValidInformations()) {

			new InfoNoteDialog(this, ticketToEdit, smInformations) {

				@Override
				public void onFinish() {
					cash(null);
				}
			}.show();
		}
		else {
			// FREE TICKET
			if (ticketToEdit.getTotalTTC() == 0) {

				if (saveOrder(Note.CLOSED) > 0) {

					// Printing runs after the CLOSED save succeeds, so the printed ticket matches
					// the stored one.
					AutomaticPrintingManager.execute(ctx, ticketToEdit, false, false, 1);
					finish();
				}
			} else {

				long noteId = saveOrder(Note.PAYABLE);
				if (noteId > 0) {

					if (!ticketToEdit.getPayments().isEmpty()) {

						AppSingleton.getInstance().database.paymentHelper.insert(this, noteId, ticketToEdit);
					}
					Intent dialog = null;
					if(!ticketToEdit.getSaleMethod().isWaitingWhenCash()) {
						dialog = new Intent(ctx, MovementActivity.class);
						dialog.putExtra("NOTE", noteId);
					}
					AutomaticPrintingManager.execute(ctx, ticketToEdit, false, false, 1);
					if(dialog != null) {
						startActivity(dialog);
					}
					finish();
				}
			}
		}
	}

	/**
	 * Stores the ticket as ONGOING after the same info-note check as cash. When
	 * preference_print_auto_prepare is true, a prepare ticket is printed too.
	 */
	private void saveEvent() {
		if (!ticketToEdit.hasValidInformations()) {

			new InfoNoteDialog(this, ticketToEdit, smInformations) {

				@Override
				public void onFinish() {
					saveEvent();
				}
			}.show();
		} else {

			if (saveOrder(Note.ONGOING) > 0) {
				if(LocalPreferenceManager.getInstance(ctx).getBoolean("preference_print_auto_prepare", false)) {
					AppSingleton.getInstance().printService.execute(PrintService.PREPARE, ticketToEdit, false);
				}
				finish();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Toolbar items take the same switch as the bottom bars, and the superclass result is
		// returned.
		onOptionsItemSelected(item.getItemId());
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns true for every id, including ones it does not handle. A ticket with a client opens
	 * the client context menu, whose callback refreshes through setUpClient; otherwise the client
	 * picker opens.
	 */
	public boolean onOptionsItemSelected(int itemId) {

		switch (itemId) {

			case R.id.menu_cash_order:
				cash(null);
				return true;

			case R.id.menu_client_order:

				if (ticketToEdit.getClient() != null) {

					_contextClientMenu(new Callable<Void>() {
						@Override
						public Void call() throws Exception {

							setUpClient();
							return null;
						}
					});

				} else {

					_launchChooseClient();
				}
				return true;

			case R.id.menu_comment_order: {

				_launchEditInformations();

				return true;
			}

			case R.id.menu_save_order:
				saveEvent();
				return true;

			case R.id.menu_print_prepare: {

				// Saves as ONGOING before printing the prepare ticket, so it prints the stored
				// state, but the screen stays open.
				if (saveOrder(Note.ONGOING) > 0) {
					AppSingleton.getInstance().printService.execute(PrintService.PREPARE, ticketToEdit, false);
				}
				return true;
			}

			case R.id.menu_barcode: {

				_launchAskBarCode();

				return true;
			}

			case android.R.id.home: {

				onBackPressed();
				return true;
			}

			default:
				break;
		}
		return true;
	}

	public void _launchAskBarCode() {
		// A numeric prompt. The input is trimmed, blank input is ignored, and the prompt always
		// closes.
		new PromptDialog(ctx, R.string.barcode, "", InputType.TYPE_CLASS_NUMBER, 0) {

			@Override
			public boolean onOkClicked(String input) {

				if(!input.trim().isEmpty()) {
					_handleBarCode(input.trim());
				}
				return true;
			}
		}.show();
	}

	@Override
	public void _handleBarCode(String input) {

		Log.d(TAG, "_handleBarCode is called");

		if(logManager != null && logManager.isLogging()) {
			Log.d(TAG, "isLogging");
			UserLog log = AppSingleton.getInstance().database.logHelper.getByReference(input);
			if(log != null) {
				UserLogManager.getInstance().setLog(getBaseContext(), log);
				logManager.updateLogButton();
			}
			else
				Toast.makeText(ctx, R.string.incorrect_password, Toast.LENGTH_SHORT).show();

			return;
		}

		boolean found = false;

		long productID = AppSingleton.getInstance().database.barCodeHelper.getProduct(input);
		if (productID > 0) {

			Orderable orderable = AppSingleton.getInstance().database.productHelper.getOrderable(ticketToEdit.getSaleMethod().getId(), productID);

			if (orderable != null) {

				addOrderable(orderable, true, 1, 0);
			} else {
				Product temp = AppSingleton.getInstance().database.productHelper.get(productID, false);
				new MyAlertDialog(R.string.error, String.format(ctx.getString(R.string.used_barcode_no_price), temp != null ? temp.getShortName() : "Undefined"), ctx, null).show();
			}
			// A barcode linked to a product counts as found even without a price for this sale
			// method. In that case only the error dialog is shown.
			found = true;
		}

		if (!found) {

			Client client = AppSingleton.getInstance().database.clientHelper.getReference(input);
			if (client != null) {
				HomeActivity.lastClient = client;
				ticketToEdit.setClient(ctx, client, true);
				setUpClient();
				found = true;
			}
		}

		if (!found) {

			BalanceScan balanceScan = new BalanceScan(input, ticketToEdit.getSaleMethod().getId());

			balanceScan.analyze(ctx);
			if (balanceScan.getOrderable() != null) {

				// Scale labels add one line with options off, and the weight from the label goes
				// into the decimal quantity.
				addOrderable(balanceScan.getOrderable(), false, 1, balanceScan.getQtyDecimal());

				found = true;
			}
		}

		if (!found) {

			BalanceQRScan BalanceQRScan = new BalanceQRScan(this, input, ticketToEdit.getSaleMethod().getId());

			// The QR analyzer itself reports whether it matched.
			found = BalanceQRScan.analyze(ctx);
		}

		if (!found) {

			contextBarCodeMenu(input);
		}
	}

	/**
	 * Opens the info-note dialog on demand. Unlike cash and saveEvent, nothing happens when it
	 * finishes.
	 */
	public void _launchEditInformations() {

		new InfoNoteDialog(this, ticketToEdit, smInformations) {

			@Override
			public void onFinish() {
			}
		}.show();
	}

	@Override
	public void onTransactionDone(TransactionIn transactionIn,
								   TransactionOut transactionOut,
								   int ingenicoReturnCode) {

	}

	@Override
	public ChooseMenuTabletDialog getFormulaSliding() {

		return null;
	}

	@Override
	public void launchAutomaticPrinting(boolean closeTicket, boolean paid, int mode) {

	}

	@Override
	public ContextClientActivity getContext() {
		return this;
	}

	/**
	 * Fetches a barcode for an orderable with an external ID. A progress dialog opens on the UI
	 * thread, the HTTP request runs in the background, and the reply's CODE_BARRES value becomes
	 * the comment on a new line.
	 */
	private class GetLeniBarcodeTask extends AsyncTask<JSONObject, Void, JSONObject> {
		private Orderable orderable;
		private String externalID;
		private ProgressDialog progressDialog;

		private GetLeniBarcodeTask(Orderable orderable, String externalID) {

			this.externalID = externalID;
			this.orderable = orderable;
		}

		@Override
		protected void onPreExecute() {

			progressDialog = new ProgressDialog(TakeNoteActivity.this, null);
			progressDialog.setTitle(ctx.getString(R.string.is_handling));

			progressDialog.show();
		}

		@Override
		protected JSONObject doInBackground(JSONObject... strings) {

			MyHttpConnection mConnection = new MyHttpConnection(ctx);
			// The request goes to the URL built from externalID with no parameters. A null reply
			// is reported in onPostExecute as an internet error.
			return mConnection.launchURLRequest(MyHttpConnection.getLeniUrl(externalID), new ContentValues());
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {

			super.onPostExecute(jsonObject);
			progressDialog.dismiss();

			if (jsonObject != null) {
				try {
					// A missing CODE_BARRES key throws, and the catch shows the retry error.
					String barcode = jsonObject.getString(("CODE_BARRES"));
					// Empty, "ERREUR" and "TIMEOUT" values are rejected with the retry error.
					if (!barcode.isEmpty() && !barcode.equals("ERREUR") && !barcode.equals("TIMEOUT")) {

						Log.e(TAG, barcode);
						// Options are off because the clone keeps its external ID, and re-entering
						// with options on would start another fetch.
						addOrderable(orderable.clone(), false, 1, 0, barcode);
					} else {
						AlertView.showError(R.string.error_retry, ctx);
					}
				} catch (Exception e) {
					AlertView.showError(R.string.error_retry, ctx);
				}
			} else {
				AlertView.showError(R.string.error_internet_ok, ctx);
			}
		}
	}
}
