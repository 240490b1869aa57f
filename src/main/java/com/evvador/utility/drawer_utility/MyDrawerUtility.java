/*
 * Builds the navigation drawer pieces used by screens: drawer items with white text and icons, a
 * DrawerBuilder set up as either a compact mini drawer or a full drawer tied to the toolbar, and
 * an account header with a single profile. Each method returns a configured item or builder, and
 * callers finish building it. getHeader reads the denomination from MyApplication.INFORMATIONS,
 * the device_name preference and the stored account mail, so those sources must be ready before it
 * is called.
 */
package com.evvador.utility.drawer_utility;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.evvador.R;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyApplication;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;

public class MyDrawerUtility {

    public static final String TAG = "MyDrawerUtility";

    /**
     * This overload also sets the selected icon and text to distributor_secondary, while the int
     * overload keeps the library's default selected colours.
     */
    public static PrimaryDrawerItem getPrimaryDrawerItem(Context context, int stringId, IIcon iconId, long identifier) {
        return new PrimaryDrawerItem()
                .withName(stringId)
                .withIcon(iconId)
                .withIdentifier(identifier)
                .withSelectedIconColor(context.getResources().getColor(R.color.distributor_secondary))
                .withSelectedTextColor(context.getResources().getColor(R.color.distributor_secondary))
                .withIconColor(context.getResources().getColor(R.color.white))
                .withTextColor(context.getResources().getColor(R.color.white));
    }

    public static PrimaryDrawerItem getPrimaryDrawerItem(Context context, int stringId, int iconId, long identifier) {
        return new PrimaryDrawerItem()
                .withName(stringId)
                .withIcon(iconId)
                .withIdentifier(identifier)
                .withIconColor(context.getResources().getColor(R.color.white))
                .withTextColor(context.getResources().getColor(R.color.white));
    }

    /**
     * Compact mode generates a mini drawer and skips the toolbar toggle, while full mode binds an
     * animated hamburger toggle to the toolbar under a translucent status bar.
     */
    public static DrawerBuilder getDrawerBuilder(Activity activity, Toolbar toolbar, Bundle savedInstance, boolean compactMode) {
        DrawerBuilder drawerBuilder = new DrawerBuilder();
        drawerBuilder.withActivity(activity);
        drawerBuilder.withSavedInstance(savedInstance);

        drawerBuilder.withSliderBackgroundColor(activity.getResources().getColor(R.color.distributor));
        if(compactMode) {
            drawerBuilder.withGenerateMiniDrawer(true);
        } else {
            drawerBuilder.withActionBarDrawerToggle(true);

            drawerBuilder.withTranslucentStatusBar(true);
            drawerBuilder.withActionBarDrawerToggleAnimated(true);
            drawerBuilder.withToolbar(toolbar);
        }

        return drawerBuilder;
    }

    public static AccountHeaderBuilder getHeader(Activity activity, Bundle savedInstance, boolean isTablet) {
        // With denomination "Shop" and device_name "Till 1", the name is "Shop / Till 1"; if the
        // preference is unset, it is "Shop / ".
        ProfileDrawerItem profileDrawerItem = new ProfileDrawerItem()
                .withName(MyApplication.INFORMATIONS.getDenomination() + " / " + LocalPreferenceManager.getInstance(activity).getString("device_name", "")).withEmail(AppSingleton.getInstance().database.accountInformationHelper.getMail()).withIcon(R.drawable.application_icon);

        AccountHeaderBuilder accountHeader = new AccountHeaderBuilder();
        accountHeader.withActivity(activity);
        // Tapping the profile image does nothing, since the header holds only this one profile.
        accountHeader.withProfileImagesClickable(false);
        accountHeader.withProfileImagesClickable(false);
        accountHeader.withCompactStyle(false);
        accountHeader.withSavedInstance(savedInstance);
        accountHeader.addProfiles(profileDrawerItem);
        // The translucent status bar is used only on tablets.
        if(isTablet)
            accountHeader.withTranslucentStatusBar(true);

        return accountHeader;
    }
}
