package com.valnetix;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.manager.UserLogManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.DateFormatter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;

/**
 * The NF525 audit journal: one database file per login in the app's files directory, holding the
 * "audit" table that TracingDatabaseManager reads, signs and verifies; and the RSA key pair of
 * every signature, made once and kept in the app's private files (KEYS_FILE).
 */
public class _MainTracingManager {
    public static final String TAG = "_MainTracingManager";
    private static final String KEYS_FILE = "nf525_rsa_keys";

    private static _MainTracingManager instance;

    private final Context context;
    private String dbPath;
    private KeyPair keyPair;

    private _MainTracingManager(Context context) {
        this.context = context;
    }

    public static synchronized _MainTracingManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application)
            instance = new _MainTracingManager(application);
        return instance;
    }

    public String getDBName(String login) {
        return "DATABASE_TR_" + login;
    }

    /**
     * Opens the journal of this login, creating its file and table when missing.
     */
    public synchronized void _initialize(String login) {
        dbPath = new File(context.getFilesDir(), getDBName(login)).getPath();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
        // id is the rowid, so a new row gets the highest id plus one, as insert expects.
        db.execSQL("CREATE TABLE IF NOT EXISTS audit (id INTEGER PRIMARY KEY, operation INTEGER, code INTEGER, description TEXT, horodatage TEXT, SERVICE_DATE TEXT, operateur TEXT, terminal TEXT, synchronized INTEGER DEFAULT 0, signature TEXT, PREVIOUS_SIGNATURE TEXT, FIRST_SIGNATURE TEXT)");
        db.close();
    }

    /**
     * A manager of its own on the journal of the login given to _initialize.
     */
    public TracingDatabaseManager getDatabase() {
        return new TracingDatabaseManager(dbPath);
    }

    /**
     * Records an NF525 event: nf525Code is both its operation and its code.
     */
    public void addOperation(Context ctx, int nf525Code, String json) {
        add(ctx, nf525Code, nf525Code, json);
    }

    /**
     * Records an internal event: the code alone, operation 0.
     */
    public void addCode(Context ctx, int internCode, String json) {
        add(ctx, 0, internCode, json);
    }

    private synchronized void add(Context ctx, int operation, int code, String json) {
        String operator = String.valueOf(UserLogManager.getInstance().getLog() != null ? UserLogManager.getInstance().getLog().getId() : -1);
        String terminal = String.valueOf(LocalPreferenceManager.getInstance(ctx).getInteger("prefix", 1));
        NF525_Audit audit = new NF525_Audit(0, operation, code, json, null, new Date(), operator, terminal, null);
        TracingDatabaseManager db = getDatabase();
        if (dbPath == null || !db.connect()) {
            Log.e(TAG, "no journal, event " + code + " not recorded");
            return;
        }
        try {
            db.insert(ctx, audit);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        } finally {
            db.close();
        }
    }

    public synchronized ArrayList<NF525_Audit> get(String date, int hour) {
        TracingDatabaseManager db = getDatabase();
        if (dbPath == null || !db.connect())
            return new ArrayList<>();
        try {
            return db.get(date, hour);
        } finally {
            db.close();
        }
    }

    public synchronized JSONArray getJson(boolean onlyNotSynchronized) {
        TracingDatabaseManager db = getDatabase();
        if (dbPath == null || !db.connect())
            return new JSONArray();
        try {
            return db.getJson(onlyNotSynchronized);
        } finally {
            db.close();
        }
    }

    public synchronized void setSynchronized(String ids) {
        TracingDatabaseManager db = getDatabase();
        if (dbPath == null || !db.connect())
            return;
        try {
            db.setSynchronized(ids);
        } finally {
            db.close();
        }
    }

    /**
     * Reads a "yyyy-MM-dd HH:mm:ss" date of the journal; null when it is not one.
     */
    public static Date getDate(String date) {
        try {
            return DateFormatter.parse(DateFormatter.DATETIME, date);
        } catch (ParseException | NullPointerException e) {
            Log.e(TAG, "getDate " + date, e);
            return null;
        }
    }

    public PublicKey getPublicKey() {
        KeyPair keys = getKeyPair();
        return keys != null ? keys.getPublic() : null;
    }

    public PrivateKey getPrivateKey() {
        KeyPair keys = getKeyPair();
        return keys != null ? keys.getPrivate() : null;
    }

    /**
     * Loads the key pair, or makes it (RSA 2048) and stores it on first use or when the stored
     * file can't be read (half written or damaged).
     */
    private synchronized KeyPair getKeyPair() {
        if (keyPair != null)
            return keyPair;
        File file = new File(context.getFilesDir(), KEYS_FILE);
        try {
            if (file.exists()) {
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                byte[] publicKey;
                byte[] privateKey;
                try {
                    publicKey = new byte[in.readInt()];
                    in.readFully(publicKey);
                    privateKey = new byte[in.readInt()];
                    in.readFully(privateKey);
                } finally {
                    in.close();
                }
                KeyFactory factory = KeyFactory.getInstance("RSA");
                keyPair = new KeyPair(factory.generatePublic(new X509EncodedKeySpec(publicKey)), factory.generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
            }
        } catch (Exception e) {
            Log.e(TAG, "RSA keys unreadable, new keys are made", e);
        }
        try {
            if (keyPair == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair keys = generator.generateKeyPair();
                DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
                try {
                    out.writeInt(keys.getPublic().getEncoded().length);
                    out.write(keys.getPublic().getEncoded());
                    out.writeInt(keys.getPrivate().getEncoded().length);
                    out.write(keys.getPrivate().getEncoded());
                } finally {
                    out.close();
                }
                keyPair = keys;
            }
        } catch (Exception e) {
            Log.e(TAG, "RSA keys", e);
        }
        return keyPair;
    }
}
