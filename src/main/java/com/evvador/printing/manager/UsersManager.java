/*
 * Prints a report listing every user profile with its permission descriptions, then every user
 * with full name, profile name and password. The report sits between header(null) and footer(null)
 * and ends with five feeds and cut(true).
 */
package com.evvador.printing.manager;

import android.content.Context;

import com.evvador.R;
import com.evvador.datas.logs.UserLog;
import com.evvador.datas.logs.UserPermission;
import com.evvador.datas.logs.UserProfile;
import com.evvador.printing.DevicePrinter;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

public class UsersManager extends PrinterManager {
    public static final String TAG = "UsersManager";

    public UsersManager(Context context, DevicePrinter device) {
        super(context, device);
    }


    /**
     * The printer is initialized here because this constructor, unlike TicketManager's, does not
     * do it.
     */
    public void print() {
        // Réveil imprimante
        printer.init();

        // Entête
        header(null);

        // Ligne vide
        lineFeed();
        mediumSize();
        alignCenter();

        text(ctx.getString(R.string.user_profiles));

        // Ligne vide
        lineFeed();

        // Ligne vide
        lineFeed();

        alignLeft();

        // Impression de tous les profils
        for (UserProfile p : AppSingleton.getInstance().database.profileHelper.get()) {
            // Ligne vide x1
            lineFeed();

            mediumSize();
            boldOn();
            text(p.getName());
            boldOff();
            lineFeed();
            horizontalLine();

            boldOn();
            text(ctx.getString(R.string.profile_permissions));
            boldOff();
            lineFeed();

            for(UserPermission permission : p.getPermissions()) {

                // Each description is cut to the printer width; permissions are sent one after
                // another with no feed between them.
                text(Tools.cutString(permission.getDescription(), printer.device.getWidth()));
            }

        }

        // Ligne vide x2
        lineFeed();
        lineFeed();
        mediumSize();
        alignCenter();

        text(ctx.getString(R.string.users));

        // Ligne vide
        lineFeed();
        // Ligne vide
        lineFeed();

        alignLeft();
        standardSize();

        // Impression de tous les utilisateurs
        for (UserLog u : AppSingleton.getInstance().database.logHelper.get()) {
            boldOn();
            text(u.getFirstname() + " " + u.getLastName());
            boldOff();
            lineFeed();
            text(ctx.getString(R.string.user_profile) + " " + u.getProfile().getName());
            lineFeed();
            text(ctx.getString(R.string.password) + " " + u.getPassword());
            lineFeed();
            lineFeed();
        }



        // Ligne de fin
        horizontalLine();

        // Pied de page
        footer(null);

        // Ligne vide x5
        lineFeed();
        lineFeed();
        lineFeed();
        lineFeed();
        // Five blank lines bring the last printed text past the cutter before cut(true).
        lineFeed();
        // Découpe
        cut(true);

    }


}
