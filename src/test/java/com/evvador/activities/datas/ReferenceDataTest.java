package com.evvador.activities.datas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.AssetConfig;
import com.evvador.datas.Category;
import com.evvador.datas.InfoNote;
import com.evvador.datas.Rubric;
import com.evvador.datas.TvaRate;
import com.evvador.datas.VATGroup;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.dialogs.AssetConfigDialog;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** The reference-data tiles of "my data": each record goes to the back office and comes back. */
@RunWith(RobolectricTestRunner.class)
public class ReferenceDataTest {

    private static _MainDatabaseHelper db() {
        return AppSingleton.getInstance().database;
    }

    @Test
    public void rubricAddedInItsDialogComesBackFromTheServer() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Tiles.open(shop, Tiles.RUBRICS);
            host.current().findViewById(R.id.btnItemAdd).performClick();
            Tiles.type(R.id.editText1, "Desserts");
            ((Spinner) Host.dialog().findViewById(R.id.spinner1)).setSelection(1);
            Tiles.tap(host, R.id.positive);
            Rubric added = db().rubricHelper.getAll(-1).stream().filter(r -> r.getName().equals("DESSERTS")).findFirst().get();
            assertEquals(2, added.getTvaCode().getId());
        }
    }

    @Test
    public void saleMethodAddedInItsDialogComesBackFromTheServer() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Tiles.open(shop, Tiles.SALE_METHODS);
            host.current().findViewById(R.id.btnItemAdd).performClick();
            Tiles.type(R.id.editText1, "Livraison");
            Host.dialog().findViewById(R.id.checkEnableShipping).performClick();
            Tiles.tap(host, R.id.positive);
            assertTrue(db().saleMethodHelper.getAll(-1, false).stream().anyMatch(m -> m.getName().equals("LIVRAISON") && m.isEnableShipping()));
        }
    }

    @Test
    public void paymentMeanKeepsEveryPresetValue() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Tiles.open(shop, Tiles.PAYMENT_MEANS);
            host.current().findViewById(R.id.btnItemAdd).performClick();
            Tiles.type(R.id.editText1, "Bon cadeau");
            Tiles.type(R.id.valuesEditText, "5;10.5");
            Tiles.tap(host, R.id.positive);
            Tiles.until(host, () -> db().paymentMeanHelper.get(false).size() == 2);
            PaymentMean added = db().paymentMeanHelper.get(false).stream().filter(p -> p.getName().equals("BON CADEAU")).findFirst().get();
            assertEquals(Arrays.asList(5f, 10.5f), added.getValues());
        }
    }

    @Test
    public void vatGroupAddedInItsDialogComesBackFromTheServer() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Tiles.open(shop, Tiles.VAT_GROUPS);
            host.current().findViewById(R.id.btnItemAdd).performClick();
            Tiles.type(R.id.editText1, "Mixte");
            Tiles.type(R.id.editText2, "60");
            Tiles.type(R.id.editText3, "40");
            ((Spinner) Host.dialog().findViewById(R.id.spinner2)).setSelection(1);
            Tiles.tap(host, R.id.positive);
            Tiles.until(host, () -> db().tvaCodeHelper.get().size() == 3);
            VATGroup added = db().tvaCodeHelper.get().stream().filter(g -> g.getName().equals("MIXTE")).findFirst().get();
            assertEquals(2, added.getIdTva2());
            assertEquals(40f, added.getPercentTva2(), 0);
        }
    }

    @Test
    public void vatRateEditedInItsDialogComesBackFromTheServer() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Tiles.open(shop, Tiles.VAT_RATES);
            android.widget.ListView list = host.current().findViewById(android.R.id.list);
            list.performItemClick(list.getChildAt(0), 0, 0);
            Tiles.type(R.id.editText1, "Réduit");
            Tiles.type(R.id.editText2, "5.5");
            Tiles.tap(host, R.id.positive);
            TvaRate rate = db().tvaRateHelper.get(1);
            assertEquals("RÉDUIT", rate.getName());
            assertEquals(5.5f, rate.getPercent(), 0);
        }
    }

    @Test
    public void optionCategoryAddedWithItsValuesComesBackFromTheServer() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Tiles.open(shop, Tiles.OPTIONS);
            host.current().findViewById(R.id.btnItemAdd).performClick();
            Tiles.type(R.id.editText1, "Sauces");
            android.app.Dialog category = Host.dialog();
            Tiles.tap(host, R.id.neutral);
            Tiles.type(R.id.editText1, "ketchup");
            Tiles.type(R.id.editText2, "0.2");
            Tiles.tap(host, R.id.positive);
            category.findViewById(R.id.positive).performClick();
            Tiles.settle(host);
            Category added = db().productCategoryHelper.getOptions(true).stream().filter(c -> c.getName().equals("Sauces")).findFirst().get();
            assertEquals("KETCHUP", added.getProducts().get(0).getProduct().getShortName());
        }
    }

    @Test
    public void noteInformationAddedForASaleMethodComesBackCompulsory() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Tiles.open(shop, Tiles.NOTE_INFOS);
            host.current().findViewById(R.id.btnItemAdd).performClick();
            Tiles.type(R.id.editText1, "Chambre");
            host.follow(0.5);
            android.widget.ListView methods = Host.dialog().findViewById(R.id.listViewSaleMethods);
            methods.getChildAt(1).findViewById(R.id.text1).performClick();
            methods.getChildAt(1).findViewById(R.id.imageView1).performClick();
            // The list recycles that row for the other method, as when it scrolls.
            methods.getAdapter().getView(0, methods.getChildAt(1), methods);
            Tiles.tap(host, R.id.positive);
            Tiles.until(host, () -> db().infoNoteHelper.get(-1).size() == 3);
            InfoNote added = db().infoNoteHelper.get(-1).stream().filter(n -> n.getName().equals("CHAMBRE")).findFirst().get();
            assertEquals(1, added.getSaleMethods().size());
            assertEquals(2, added.getSaleMethods().get(0).getSaleMethod().getId());
            assertTrue(added.getSaleMethods().get(0).isCompulsory());
        }
    }

    @Test
    public void noteInformationArchivedThenDeletedLeavesTheList() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Tiles.open(shop, Tiles.NOTE_INFOS);
            Tiles.menu(host, "TABLE", R.string.archive);
            Tiles.until(host, () -> db().infoNoteHelper.getInByID(2) != null && db().infoNoteHelper.getInByID(2).isArchived());
            assertTrue(db().infoNoteHelper.getInByID(2).isArchived());
            Tiles.menu(host, "TABLE", R.string.delete);
            Tiles.tap(host, R.id.positive);
            Tiles.until(host, () -> db().infoNoteHelper.get(-1).size() == 1);
            assertFalse(db().infoNoteHelper.get(-1).stream().anyMatch(n -> n.getName().equals("TABLE")));
            assertFalse(host.texts().contains("TABLE"));
        }
    }

    @Test
    public void recordsStillInUseAreRefusedWithTheServersReason() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Tiles.open(shop, Tiles.RUBRICS);
            Tiles.menu(host, "Boissons", R.string.archive);
            Tiles.tap(host, R.id.positive); // archiving a rubric that has products is confirmed first
            assertEquals(1, db().rubricHelper.get(1).getArchived());
            Tiles.menu(host, "Boissons", R.string.delete);
            Tiles.tap(host, R.id.positive);
            assertEquals("This record is still used by products", Tiles.alert());
            assertEquals("Boissons", db().rubricHelper.get(1).getName());

            host.current().startActivity(new Intent(host.current(), ItemTvaCodeActivity.class));
            host.follow(1);
            Tiles.menu(host, "TVA 10%", R.string.delete);
            Tiles.tap(host, R.id.positive);
            assertEquals("This record is still used by rubrics", Tiles.alert());
            assertEquals(2, db().tvaCodeHelper.get().size());
        }
    }

    @Test
    public void assetConfigurationWaitsBehindTheLicenceThenReachesTheServer() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Tiles.open(shop, Tiles.PAYMENT_MEANS);
            Tiles.row(host, MovementConstant.ASSET.getName()).findViewById(R.id.configBtn).performClick();
            assertTrue(Host.dialog() instanceof LicenceRestrictedDialog);
            Host.dialog().dismiss();
            // Behind the licence check: the dialog that the button opens for the premium licence.
            new AssetConfigDialog(host.current()) {
                @Override
                public void onValid() {
                }
            }.show();
            host.follow(0.5);
            ((RecyclerView) Host.dialog().findViewById(R.id.listView)).getChildAt(1).performClick();
            Tiles.type(R.id.editText, "45");
            Tiles.tap(host, R.id.positive);
            AssetConfig config = AssetConfig.get(host.current());
            assertEquals(45, config.getExpiration());
            assertEquals(Collections.singletonList(MovementConstant.CHEQUE_DEJEUNER.getId()), config.getPaymentMeans());
        }
    }

    @Test
    public void pointOfSaleInformationComesBackFromTheServerOnceComplete() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Tiles.open(shop, Tiles.ACCOUNT);
            EditText city = host.current().findViewById(R.id.editText4), address = host.current().findViewById(R.id.editText2);
            city.setText("Lyon");
            address.setText("");
            host.current().findViewById(R.id.validBtn).performClick();
            assertEquals(host.current().getString(R.string.address), Tiles.alert());
            Tiles.tap(host, R.id.positive);
            address.setText("3 quai du Rhône");
            host.current().findViewById(R.id.validBtn).performClick();
            Tiles.settle(host);
            assertEquals("Lyon", MyApplication.INFORMATIONS.getCity());
            assertEquals("3 quai du Rhône", MyApplication.INFORMATIONS.getAddress());
        }
    }
}
