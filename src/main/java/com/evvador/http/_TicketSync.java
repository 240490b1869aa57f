package com.evvador.http;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.evvador.R;
import com.evvador.datas.Note;
import com.evvador.utility.AppSingleton;

import java.util.List;

import org.json.JSONObject;

public class _TicketSync {

    public static String TAG = _TicketSync.class.getSimpleName();

    private static volatile boolean SYNCHRONIZING = false;

    public static boolean send(Context context, MyHttpConnection connection, Handler handler){
        JSONObject response;

        synchronized (_TicketSync.class) {
            if (SYNCHRONIZING) return false;

            SYNCHRONIZING = true;
        }

        if (connection == null) connection = new MyHttpConnection(context);

        if (handler != null){
            handler.sendMessage(handler.obtainMessage(11, R.string.audit_cash_overflow));
        }

        response = AppSingleton.getInstance().database.cashFundHelper.sync(connection);
        if (response == null){
            SYNCHRONIZING = false;
            return false;
        }

        if (handler != null){
            handler.sendMessage(handler.obtainMessage(11, R.string.is_handling));
        }

        // ferme si fermé mais pas synchronisé ✅
        List<Note> toUp = AppSingleton.getInstance().database.noteHelper.get(
                null,
                null,
                -1,
                " = "+ Note.CLOSED,
                1,
                -99L,
                true,
                true
        );

        // send to server
        ContentValues params;

        if (handler != null){
            handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_orders));
        }

        for(Note note : toUp){

            try {

                if (note.getClient() != null && note.getClient().getCloudId() <= 0) {

                    note.setClient(
                            context,
                            AppSingleton.getInstance().database.clientHelper.getByID(note.getClient().getId()),
                            false
                    );

                    response = connection.launchURLRequest("https://www.sync-service.example/api.php", note.getClient().getNameValuePair(context));

                    if (response.getInt("code") == 1) {
                        note.getClient().setCloudId(response.getLong("id"));
                        AppSingleton.getInstance().database.clientHelper.update(note.getClient());
                    }else{
                        note.setClient(context, null, false);
                    }
                }

                params = new ContentValues();
                params.put(Synchronization.ACTION, Synchronization.ADD);
                params.put(Synchronization.TYPE, Synchronization.NOTES);
                params.put("LOGIN", AppSingleton.getInstance().login);
                String input = note.writeJSON(context).toString();
                params.put(Synchronization.NOTES, input);
                response = connection.launchURLRequest("https://www.sync-service.example/api.php", params);
                if (response != null && response.getInt("code") == 1) {//réponse correct
                    AppSingleton.getInstance().database.noteHelper.updateLevel(note.getId(), Note.SYNCHRONIZED);//valide l'envoi
                    if (response.getLong("id") > 0L) {
                        note.setCloudId(response.getLong("id"));
                        AppSingleton.getInstance().database.noteHelper.updateCloudId(note.getId(), note.getCloudId());
                        if (note.getClient() != null){// si besoin de recalculer le score de la balance
                            AppSingleton.getInstance().database.clientHelper.setPoints(note.getClient().getId(), response.getDouble("point_balance"));
                            AppSingleton.getInstance().database.clientHelper.setCredit(note.getClient().getId(), response.getDouble("money_balance"));
                        }
                    }
                }else{
                    if (response != null) {
                        Log.e(TAG, "Response HTTP : " + response.toString());
                    }
                    SYNCHRONIZING = false;
                    return false;
                }
            }catch (NullPointerException e){
                Log.e(TAG, "NullPointerException : "+e.getMessage());
                SYNCHRONIZING = false;
                return false;
            }catch (Exception e){
                Log.e(TAG, "Exception : "+e.getMessage());
                SYNCHRONIZING = false;
                return false;
            }

        }

        SYNCHRONIZING = false;
        return true;
    }
}
