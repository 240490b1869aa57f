/*
 * Answers multipos API requests given as a flat map of string parameters and returns the reply as
 * JSON text. handleParams branches on the "action" value. print and cash_drawer hand off to
 * LocalService. register checks a device against the current point of sale and the connection
 * limit, and get returns open notes, one note, or the open service from the database. Any other
 * action, or a type that matches no branch, yields "{}".
 */
package com.evvador.multipos_api;

import android.content.Context;

import com.evvador.activities.SplashActivity;
import com.evvador.datas.MultiPosPocket;
import com.evvador.datas.Note;
import com.evvador.datas.Service;
import com.evvador.multipos.MyMultiPOSManager;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.service.LocalService;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyApplication;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIMultiposHandler {

    public static String handleParams(Context ctx, Map<String, String> params) throws JSONException {
        JSONObject response = new JSONObject();


        if (params.get("action").equals("print")) {
            // id and type are parsed with Long.valueOf and Integer.valueOf, so non-numeric text
            // throws NumberFormatException out of this method.
            long id = Long.valueOf(params.get("id"));
            int type = Integer.valueOf(params.get("type"));

            LocalService.print(type, id);
        }
        else if(params.get("action").equals("cash_drawer")) LocalService.cashdrawer();
        else if(params.get("action").equals("register") && params.get("type").equals("device")) {
            // All four fields are required; if any one is missing the reply is code -1, and the
            // point of sale is not checked.
            if (!params.containsKey("manufacturer") || !params.containsKey("model") || !params.containsKey("serial") || !params.containsKey("point_of_sale")){
                response.put("code", -1);
                response.put("message", "Paramètres manquants pour l'enregistrement de l'appareil");
            } else {
                String manufacturer = params.get("manufacturer");
                String model = params.get("model");
                String serial = params.get("serial");
                long pos = Long.valueOf(params.get("point_of_sale"));

                // The device must give the same point-of-sale id as MyApplication.INFORMATIONS;
                // for example, pos 12 against a local id of 15 is refused with code -1.
                if(MyApplication.INFORMATIONS.getId() != pos){
                    response.put("code", -1);
                    response.put("message", "Veuillez associer les appareils multipos sur le même point de vente");
                } else {
                    MultiPosPocket pocket = new MultiPosPocket(manufacturer, model, serial, UUID.randomUUID().toString());

                    // A device is accepted only while fewer than MAX_DEVICES connections are
                    // registered. The reply echoes the device fields together with the newly
                    // generated random UUID.
                    if(MyMultiPOSManager.getInstance().getConns().size() < MyMultiPOSManager.MAX_DEVICES) {
                        response.put("code", 1);
                        response.put("manufacturer", pocket.getManufacturer());
                        response.put("model", pocket.getModel());
                        response.put("serial", pocket.getSerial());
                        response.put("uuid", pocket.getUuid());
                        response.put("message", "Appareil enregistré");
                    } else {
                        response.put("code", -1);
                        response.put("message", "Nombre maximum autorisé");
                    }
                }
            }
        }
        else if(params.get("action").equals("get") ) {
            // String.valueOf turns a missing type into "null", which matches no branch and leaves
            // the reply as "{}".
            if(String.valueOf(params.get("type")).equals("notes")){

                // The sort order is read from NOTE_SORT_BY as text and parsed to int. When it is
                // unset, it defaults to "4" if shop information exists and
                // SplashActivity.KEYBOARD_MANAGEMENT is on, and to "0" otherwise. The " < " +
                // Note.CLOSED fragment is passed as the status filter.
                List<Note> notes = AppSingleton.getInstance().database.noteHelper.get(null, null, -1, " < " + Note.CLOSED, Integer.parseInt(LocalPreferenceManager.getInstance(ctx).getString(LocalPreferenceConstant.NOTE_SORT_BY, (MyApplication.INFORMATIONS != null && SplashActivity.KEYBOARD_MANAGEMENT) ? "4" : "0")), -99L, false, false);
                JSONArray jsonNoteArray = new JSONArray();
                for (Note note : notes) {
                    jsonNoteArray.put(note.writeJSON(ctx));
                }
                response.put("list", jsonNoteArray);

            } else if(String.valueOf(params.get("type")).equals("note")){

                long id = Long.valueOf(params.get("id"));
                Note note = AppSingleton.getInstance().database.noteHelper.get(id, true);
                // The reply becomes the note's own JSON instead of an object wrapping a "list".
                response = note.writeJSON(ctx);

            } else if(String.valueOf(params.get("type")).equals("service")){

                Service serviceOpened = AppSingleton.getInstance().database.serviceHelper.last(null);
                // Only an opened service is serialised; otherwise the reply stays "{}".
                if(serviceOpened.isOpened()) response = serviceOpened.writeJSON();

            }
        }
        return response.toString();
    }

}
