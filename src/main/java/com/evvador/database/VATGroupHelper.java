package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.TvaRate;
import com.evvador.datas.VATGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VATGroupHelper {
    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_NAME = "N_TVA_CODE";
    private static final String COLUMN_PERCENT_1 = "P_TVA1";
    private static final String COLUMN_PERCENT_2 = "P_TVA2";
    private static final String COLUMN_TVA_1 = "ID_TVA1";
    private static final String COLUMN_TVA_2 = "ID_TVA2";
    private static final String COLUMN_ARCHIVE = "ARCHIVE";
    private static final String[] COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_TVA_1, COLUMN_TVA_2, COLUMN_PERCENT_1, COLUMN_PERCENT_2, COLUMN_ARCHIVE};
    private SQLiteDatabase myDataBase;
    private _MainDatabaseHelper activity;

    VATGroupHelper(_MainDatabaseHelper activity) {
        this.myDataBase = activity.myDataBase;
        this.activity = activity;
        this.initialize();
    }

    private void initialize() {
        try {
            // The table is created on every construction. Once it exists, the exception is logged
            // and ignored.
            myDataBase.execSQL(" CREATE TABLE tva_codes (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "ID INTEGER, N_TVA_CODE TEXT, P_TVA1 REAL, P_TVA2 REAL, " +
                    "ID_TVA1 INTEGER, ID_TVA2 INTEGER, ARCHIVE INTEGER)");
        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
    }

    /**
     * Relies on the order of COLUMNS: 0 ID, 1 name, 2 and 3 the VAT rate IDs, 4 and 5 the
     * percents, 6 ARCHIVE. Only 1 counts as archived, so the 2 written by clear() reads as not
     * archived.
     */
    private VATGroup generate(Cursor cursor) {
        TvaRate tva1 = this.activity.tvaRateHelper.get(cursor.getLong(2));
        TvaRate tva2 = this.activity.tvaRateHelper.get(cursor.getLong(3));

        return new VATGroup(cursor.getLong(0), cursor.getString(1),
                            tva1, tva2, cursor.getFloat(4),
                            cursor.getFloat(5), cursor.getInt(6) == 1);
    }

    /**
     * Récupère un groupe de TVA par son ID.
     * @param id ID du groupe de TVA à récupérer.
     * @return Le groupe de TVA correspondant à l'ID donné, ou null s'il n'existe pas.
     */
    public VATGroup get(long id) {
        // Returns the first row if several share the ID.
        Cursor cursor = this.myDataBase.query("tva_codes", COLUMNS, COLUMN_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        VATGroup tvaCode = null;
        if (cursor.moveToFirst()) {
            tvaCode = generate(cursor);
        }
        cursor.close();
        return tvaCode;
    }

    /**
     * Récupère tous les groupes de TVA non archivés, triés par nom.
     * @return Une liste des groupes de TVA.
     */
    public List<VATGroup> get() {
        List<VATGroup> tvaCodeList = new ArrayList<>();
        // Filtering on 0 excludes both archived rows (1) and rows left by clear() (2).
        Cursor cursor = this.myDataBase.query("tva_codes", COLUMNS, COLUMN_ARCHIVE + " = ?", new String[]{String.valueOf(0)}, null, null, COLUMN_NAME);
        if(cursor.moveToFirst()) {
            do {
                tvaCodeList.add(generate(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tvaCodeList;
    }

    /**
     * Insert ou met à jour des groupes de TVA dans la base de données.
     * @param json Un tableau JSON contenant les données des groupes de TVA.
     * @return Vrai si l'insertion/mise à jour a réussi, sinon faux.
     * @throws JSONException Si une erreur se produit lors de la manipulation des données JSON.
     */
    public boolean insert(JSONArray json) throws JSONException {
        // Every row is first set to ARCHIVE 2, and the loop then overwrites the rows present in
        // the array. Groups missing from it stay at 2 and drop out of get(). A false return leaves
        // the rows not yet reached at 2.
        this.clear();
        for(int i = 0; i < json.length(); i++) {
            VATGroup tvaCode = new VATGroup(new JSONObject(json.get(i).toString()));
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_ID, tvaCode.getId());
            contentValues.put(COLUMN_NAME, tvaCode.getName());
            contentValues.put(COLUMN_TVA_1, tvaCode.getIdTva1());
            contentValues.put(COLUMN_TVA_2, tvaCode.getIdTva2());
            contentValues.put(COLUMN_PERCENT_1, tvaCode.getPercentTva1());
            contentValues.put(COLUMN_PERCENT_2, tvaCode.getPercentTva2());
            contentValues.put(COLUMN_ARCHIVE, tvaCode.getArchived());
            // This matches the server ID, not _id. A row is inserted only when no row was updated,
            // so a repeated ID overwrites the earlier entry.
            if (this.myDataBase.update("tva_codes", contentValues, COLUMN_ID + " = ?", new String[]{String.valueOf(tvaCode.getId())}) == 0) {
                if(this.myDataBase.insert("tva_codes", null, contentValues) == -1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Efface (définit comme archivé) tous les groupes de TVA de la base de données.
     */
    private void clear() {
        ContentValues contentValues  = new ContentValues();
        contentValues.put(COLUMN_ARCHIVE, 2);
        this.myDataBase.update("tva_codes", contentValues, null, null);
    }
}
