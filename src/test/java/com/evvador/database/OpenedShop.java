package com.evvador.database;

import android.app.Activity;

import com.evvador.activities.SplashActivity;
import com.evvador.datas.Note;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.PointOfSaleInfos;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.Service;
import com.evvador.datas.logs.UserLog;
import com.evvador.http.Synchronization;
import com.evvador.manager.ServiceManager;
import com.evvador.manager.UserLogManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyApplication;
import com.valnetix._MainTracingManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Test fixture: the shop's database of a logged-in device as SplashActivity opens it, in a fresh
 * process, with the numbering LoginActivity stores at registration, reference data stored by the
 * sync's own helpers, an operator logged in and a service opened. Products: 1 coffee 1.80 at 10 %,
 * 2 beer 5.00 at 20 %, 3 menu 15.00 split 60 % at 10 % and 40 % at 20 %.
 */
public final class OpenedShop {
    public static final String LOGIN = "demo01";
    public static final long OPERATOR = 7;

    public final Activity context;
    public final _MainDatabaseHelper db;
    public final Service service;
    public final SaleMethod saleMethod;

    private OpenedShop(Activity context, _MainDatabaseHelper db) {
        this.context = context;
        this.db = db;
        this.service = ServiceManager.getInstance().getCurrent();
        this.saleMethod = db.saleMethodHelper.get(1);
    }

    public static OpenedShop open() throws Exception {
        // A new process: the app's process-wide singletons start empty.
        ReflectionHelpers.setStaticField(_MainDatabaseHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(LocalPreferenceManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(UserLogManager.class, "mInstance", null);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        _MainDatabaseHelper db = AppSingleton.getInstance().database;
        db.initDatabase(splash, LOGIN);
        _MainTracingManager.getInstance(splash)._initialize(LOGIN);

        LocalPreferenceManager prefs = LocalPreferenceManager.getInstance(splash);
        prefs.putInt("prefix", 3);
        prefs.putInt("n_note", 41);
        prefs.putInt("n_ticket", 99);
        prefs.putInt("n_invoice", 6);

        db.tvaRateHelper.insert(new JSONArray("[{id:1,name:'TVA 10%',rate:'10'},{id:2,name:'TVA 20%',rate:'20'}]"));
        db.tvaCodeHelper.insert(new JSONArray("[{id:1,name:'TVA 10%',id_tva1:1,id_tva2:1,p_tva1:'100',p_tva2:'0',archive:0},"
                + "{id:2,name:'TVA 20%',id_tva1:2,id_tva2:2,p_tva1:'100',p_tva2:'0',archive:0},"
                + "{id:3,name:'Menu',id_tva1:1,id_tva2:2,p_tva1:'60',p_tva2:'40',archive:0}]"));
        db.saleMethodHelper.insert(new JSONArray("[{id:1,name:'Sur place',archive:0,auto_open:0,ticket_delivery:0,keyboard_info:0,enable_order:0,enable_shipping:0}]"));
        db.rubricHelper.insert(new JSONArray("[{id:1,name:'Bar',s_name:'Bar',tva_code:1,archive:0,hexadecimal:'#9E9E9E',decimals:0,excluded:0}]"));
        Synchronization.saveProd(products());
        db.pointOfSaleHelper.insert(new JSONObject("{pointsofsale:[{id:1,id_establishment:1,denomination:'Café Demo',address:'1 place du Marché',"
                + "postal:'75001',city:'Paris',phone:'',mobile:'',website:'',naf:'5630Z',siret:'12345678900011',tva:'FR00123456789',juridic:'SARL',"
                + "capital:'1000',reference:'CD01',point_management:0,credit_management:0,mandatory_client:0,keyboard_management:0,self_mode:0,"
                + "activated:1,close_day:1,close_month:1,banks:[],description:''}]}"));
        MyApplication.INFORMATIONS = PointOfSaleInfos.get();
        db.logHelper.insert(new JSONArray("[{id:" + OPERATOR + ",firstname:'Alex',lastname:'Martin',password:'1234',reference:'',is_default:1,profile_id:1,profile_name:'Admin',permissions:[]}]"));
        UserLogManager.getInstance().setLog(splash, UserLog.logIn(splash, "1234", false));
        // Opened as ServiceDialog opens a service.
        db.serviceHelper.insert(new Service(-99L, new SimpleDateFormat(Service.DEFAULT_DATE_PATTERN, Locale.getDefault()).format(new Date()), 1, Tools.now(), true, 0.0, -99.0, false));
        return new OpenedShop(splash, db);
    }

    /** The products reply of the back office, as Synchronization.saveProd stores it. */
    public static JSONArray products() throws Exception {
        JSONArray products = new JSONArray();
        String[][] rows = {{"1", "Café", "1.80", "1"}, {"2", "Bière", "5.00", "2"}, {"3", "Menu", "15.00", "3"}};
        for (String[] row : rows) {
            products.put(new JSONObject("{name:'',s_name:'',order_name:'',rubric:1,archive:0,free_price:0,barcodeString:'',prestation_quantity:0,"
                    + "prestation_display:0,minimum_stock:0,external_id:'',product_type:0,account_id:0,description:'',categories:[]}")
                    .put("id", Long.parseLong(row[0])).put("name", row[1]).put("s_name", row[1]).put("order_name", row[1])
                    .put("prices", new JSONArray().put(new JSONObject().put("price", row[2]).put("tva_code", Long.parseLong(row[3]))
                            .put("sale_method", new JSONObject().put("id", 1)))));
        }
        return products;
    }

    /** A new sale of this device, as TakeNoteActivity starts one. */
    public Note newNote() {
        return Note.newInstance(context, service, saleMethod, false);
    }

    /** Adds a line of the product as TakeNoteActivity does when its button is tapped. */
    public OrderDetail add(Note note, long productId, int quantity) throws Exception {
        OrderDetail detail = new OrderDetail(-99, note.getCodeDevice(), OPERATOR, note.getDetails().size() + 1, Tools.now(),
                db.productHelper.getOrderable(saleMethod.getId(), productId).clone(), quantity, 0, "In", UUID.randomUUID().toString());
        note.addDetail(detail);
        return detail;
    }
}
