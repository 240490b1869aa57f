package com.evvador.activities.datas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.HomeActivity;
import com.evvador.adapter.ProductRecyclerAdapter;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.Product;
import com.evvador.utility.AppSingleton;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The products tile: the list, its menu, the scanner, and the product editor. */
@RunWith(RobolectricTestRunner.class)
public class ItemProductActivityTest {

    private static _MainDatabaseHelper db() {
        return AppSingleton.getInstance().database;
    }

    /** The product as the list reads it (favourite, archived), or null. */
    private static Product listed(String shortName) {
        return db().productHelper.getProducts(-1, -1, null).stream().filter(p -> p.getShortName().equals(shortName)).findFirst().orElse(null);
    }

    /** The product with its barcodes and categories, or null. */
    private static Product product(String shortName) {
        Product p = listed(shortName);
        return p == null ? null : db().productHelper.get(p.getId(), true);
    }

    /** Asserts the products that the list shows, once it has loaded them. */
    private static void assertShown(Host host, String... products) throws Exception {
        List<String> shown = null;
        for (int wait = 0; wait < 10 && !Arrays.asList(products).equals(shown); wait++, host.follow(0.5)) {
            RecyclerView list = host.current().findViewById(android.R.id.list);
            shown = ((ProductRecyclerAdapter) list.getAdapter()).getmItems().stream().map(Product::getShortName).collect(Collectors.toList());
        }
        assertEquals(Arrays.asList(products), shown);
    }

    /** Shows the editor's section at position of its drawer (general, price, options or sections, barcode). */
    private static void section(Host host, int position) throws Exception {
        ListView drawer = host.current().findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        host.follow(0.5);
    }

    /** Types the price of the editor's price row. */
    private static void price(Host host, int row, String price) {
        ListView prices = host.current().findViewById(R.id.listViewSaleMethods);
        prices.getChildAt(row).findViewById(R.id.editText1).performClick();
        Tiles.type(R.id.editText1, price);
        Host.dialog().findViewById(R.id.positive).performClick();
    }

    private static void type(Host host, int field, String text) {
        ((EditText) host.current().findViewById(field)).setText(text);
    }

    /** Taps the editor's save button, then lets it work. */
    private static void save(Host host) throws Exception {
        host.current().findViewById(R.id.btnItemValid).performClick();
        Tiles.settle(host);
    }

    @Test
    public void productCreatedWithPriceBarcodeAndOptionComesBackFromTheServer() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Tiles.open(shop, Tiles.PRODUCTS);
            host.current().findViewById(R.id.btnProductAdd).performClick();
            host.follow(1);
            type(host, R.id.editText2, "Limonade");
            section(host, 1);
            price(host, 1, "3.2");
            section(host, 2);
            ((ListView) host.current().findViewById(R.id.listViewOptions)).setItemChecked(0, true);
            section(host, 3);
            type(host, R.id.editTextBarcode1, "3760000000999");
            save(host);
            Product added = product("LIMONADE");
            assertEquals(1, added.getRubric());
            assertEquals(1, added.getPrices().size());
            assertEquals(2, added.getPrices().get(0).getSaleMethod());
            assertEquals(3.2f, added.getPrices().get(0).getPrice(), 0.001);
            assertEquals(Arrays.asList("3760000000999"), added.getBarcodes());
            assertEquals("Parfum", added.getCategories().get(0).getName());
            Tiles.row(host, "LIMONADE"); // back on the list, which shows it
        }
    }

    @Test
    public void formulaCreatedWithASectionComesBackFromTheServer() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Tiles.open(shop, Tiles.PRODUCTS);
            host.current().findViewById(R.id.btnFormulaAdd).performClick();
            host.follow(1);
            type(host, R.id.editText2, "Menu midi");
            section(host, 1);
            price(host, 0, "9.9");
            section(host, 2);
            host.current().findViewById(R.id.add_detail_formula).performClick();
            host.follow(0.5);
            Tiles.type(R.id.editText_SectionName, "Plat");
            Tiles.tapText("CROQUE");
            Host.dialog().findViewById(R.id.positive).performClick();
            save(host);
            Product formula = product("MENU MIDI");
            assertEquals(2, formula.getType());
            assertEquals("PLAT", formula.getCategories().get(0).getName());
            assertEquals("CROQUE", formula.getCategories().get(0).getProducts().get(0).getProduct().getShortName());
        }
    }

    @Test
    public void copySharingTheBarcodeIsRefusedUntilTheBarcodeGoes() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Tiles.open(shop, Tiles.PRODUCTS);
            Tiles.menu(host, "CAFE", R.string.duplicate);
            type(host, R.id.editText2, "Café crème");
            save(host);
            assertEquals("The barcode 3760000000017 already belongs to Café", Tiles.alert());
            Tiles.tap(host, R.id.positive);
            section(host, 3);
            type(host, R.id.editTextBarcode1, "");
            save(host);
            Product copy = product("CAFÉ CRÈME");
            assertEquals(1.5f, copy.getPrices().get(0).getPrice(), 0);
            assertEquals(Arrays.asList("3760000000017"), product("CAFE").getBarcodes());
        }
    }

    @Test
    public void productEditedFavouredArchivedAndActivatedFromTheListMenu() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Tiles.open(shop, Tiles.PRODUCTS);
            Tiles.menu(host, "THE", R.string.define_favorite);
            assertTrue(listed("THE").isFavorite());
            Tiles.menu(host, "THE", R.string.archive);
            assertTrue(listed("THE").isArchived());
            Tiles.menu(host, "THE", R.string.activate);
            assertFalse(listed("THE").isArchived());
            Tiles.menu(host, "THE", R.string.edit);
            section(host, 1);
            price(host, 0, "2.8");
            save(host);
            Product tea = product("THE");
            assertEquals(2.8f, tea.getPrices().get(0).getPrice(), 0.001);
            assertEquals("Parfum", tea.getCategories().get(0).getName());
        }
    }

    @Test
    public void productOnANoteIsNotDeletedWhileAnotherIs() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Tiles.open(shop, Tiles.PRODUCTS);
            ContentValues line = new ContentValues();
            line.put("ID_NOTE", 1);
            line.put("ID_PRODUCT", 1);
            // A ticket line of the café, as a sale leaves it.
            ((SQLiteDatabase) ReflectionHelpers.getField(db(), "myDataBase")).insert("note_details", null, line);
            Tiles.menu(host, "CAFE", R.string.archive);
            Tiles.menu(host, "CAFE", R.string.delete);
            assertEquals(host.current().getString(R.string.used_product), Tiles.alert());
            Tiles.tap(host, R.id.positive);
            Tiles.menu(host, "THE", R.string.archive);
            Tiles.menu(host, "THE", R.string.delete);
            Tiles.tap(host, R.id.positive);
            assertNull(product("THE"));
            assertNotNull(product("CAFE"));
            assertShown(host, "CAFE");
        }
    }

    @Test
    public void productsAreBrowsedByRubricAndSearched() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Tiles.open(shop, Tiles.PRODUCTS);
            assertShown(host, "CAFE", "THE");
            ((Spinner) host.current().findViewById(R.id.spinner1)).setSelection(1);
            assertShown(host, "CROQUE");
            Toolbar toolbar = host.current().findViewById(R.id.toolbar);
            ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("E", true);
            assertShown(host, "CAFE", "THE", "CROQUE");
        }
    }

    @Test
    public void scannedBarcodeIsAttachedToTheTappedProduct() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = shop.loginBehindLicence();
            // The till's barcode menu, "attach to a product", for a code that no product has.
            host.current().startActivityForResult(new Intent(host.current(), ItemProductActivity.class)
                    .putExtra("product_barcode", "3760000000123"), 9865);
            host.follow(1);
            Tiles.row(host, "THE").performClick();
            Tiles.settle(host);
            assertEquals(Arrays.asList("3760000000123"), product("THE").getBarcodes());
            assertEquals(HomeActivity.class, host.current().getClass());
        }
    }

    @Test
    public void scanOnTheListOpensTheKnownProductOrANewOnePrefilled() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Tiles.open(shop, Tiles.PRODUCTS);
            Clients.scan(host, "3760000000017");
            assertEquals("Café", ((EditText) host.current().findViewById(R.id.editText2)).getText().toString());
            host.current().onBackPressed();
            Tiles.tap(host, R.id.negative); // leave without saving
            Clients.scan(host, "3760000000555");
            assertEquals("", ((EditText) host.current().findViewById(R.id.editText2)).getText().toString());
            assertEquals("3760000000555", ((EditText) host.current().findViewById(R.id.editTextBarcode1)).getText().toString());
        }
    }

    @Test
    public void productPhotoIsScaledUploadedAndSaved() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Tiles.open(shop, Tiles.PRODUCTS);
            ((Spinner) host.current().findViewById(R.id.spinner1)).setSelection(1);
            Tiles.menu(host, "CROQUE", R.string.edit);
            EditProductActivity editor = (EditProductActivity) host.current();
            // One external storage, as on a device, and a camera app that writes its photo where it is asked to.
            ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "camera.app";
            camera.activityInfo.name = "Camera";
            shadowOf(editor.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
            editor.findViewById(R.id.imageView1).performClick();
            Tiles.choose(host, editor.getString(R.string.take_photo));
            picture(new File(editor.saveImageUtility.mCurrentPhotoPath), 2048, 1536);
            editor.onActivityResult(101, Activity.RESULT_OK, null);
            Tiles.settle(host);
            assertEquals(512, editor.myBitmap.getWidth());
            assertEquals(512, editor.myBitmap.getHeight());

            editor.findViewById(R.id.imageView1).performClick();
            Tiles.choose(host, editor.getString(R.string.choose_gallery));
            File chosen = picture(new File(editor.getCacheDir(), "gallery.png"), 600, 900);
            editor.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
            Tiles.settle(host);
            assertEquals(512, editor.myBitmap.getWidth());
            save(host);
            assertTrue(listed("CROQUE").getImage().startsWith("data:image/png;base64,"));
        }
    }

    private static File picture(File file, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void productThatCannotBeBuiltIsNotSent() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Tiles.open(shop, Tiles.PRODUCTS);
            db().rubricHelper.insert(new JSONArray()); // every rubric has gone
            host.current().findViewById(R.id.btnProductAdd).performClick();
            host.follow(1);
            type(host, R.id.editText2, "Limonade");
            save(host);
            assertEquals(host.current().getString(R.string.error_retry), ShadowToast.getTextOfLatestToast());
            assertNull(Tiles.alert());
            assertEquals(EditProductActivity.class, host.current().getClass());
        }
    }
}
