/*
 * Shows a grid of data categories and opens the activity for the category that is tapped. onCreate
 * builds the menu list of MyDatas entries, each holding an id, a label and an icon. It hands that
 * list to MyDatasListAdapter inside a GridLayoutManager whose column count comes from resources,
 * and it attaches a tap listener through ItemClickSupport. onItemSelected reads the tapped entry's
 * id, not its position, and maps that id to an activity class. The toolbar's up arrow goes back.
 */
package com.evvador.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evvador.R;
import com.evvador.activities.datas.ClientActivity;
import com.evvador.activities.datas.ItemInfoActivity;
import com.evvador.activities.datas.ItemInfoNoteActivity;
import com.evvador.activities.datas.ItemPaymentMeanActivity;
import com.evvador.activities.datas.ItemProductActivity;
import com.evvador.activities.datas.ItemProductOptionsActivity;
import com.evvador.activities.datas.ItemRubricActivity;
import com.evvador.activities.datas.ItemSaleMethodActivity;
import com.evvador.activities.datas.ItemTvaCodeActivity;
import com.evvador.activities.datas.ItemTvaRateActivity;
import com.evvador.activities.datas.ItemUserActivity;
import com.evvador.adapter.MyDatasListAdapter;
import com.evvador.datas.MyDatas;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.ItemClickSupport;

import java.util.ArrayList;
import java.util.List;

public class ItemListActivity extends AppCompatActivity {
    public static final String TAG = "ItemListActivity";

    private RecyclerView recyclerView;
    /**
     * Order of this list sets grid positions, while each entry's id picks the target screen, so
     * the two can differ.
     */
    private List<MyDatas> menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.application_icon);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.my_datas);
        // Subtitle warns that the screens opened from here need an internet connection.
        getSupportActionBar().setSubtitle(R.string.warning_internet_required);

        recyclerView = findViewById(R.id.MyDatasGridView);

        menu = new ArrayList<>();
        menu.add(new MyDatas(0, getString(R.string.products), R.drawable.ic_list_product));
        menu.add(new MyDatas(1, getString(R.string.rubrics), R.drawable.ic_list_rubric));
        // Id 10 sits at position 2, between ids 1 and 2, which is why taps are resolved by id
        // rather than position.
        menu.add(new MyDatas(10, getString(R.string.sections_options), R.drawable.ic_list_option));
        menu.add(new MyDatas(2, getString(R.string.sale_methods), R.drawable.ic_list_sale_method));
        menu.add(new MyDatas(3, getString(R.string.payment_means), R.drawable.ic_list_payment_mean));
        menu.add(new MyDatas(4, getString(R.string.tva_codes), R.drawable.ic_list_tva_code));
        // The label is formatted with the stored tax_title preference, or an empty string when
        // none is stored.
        menu.add(new MyDatas(5, getString(R.string.tva_rates, LocalPreferenceManager.getInstance(this).getString("tax_title", "")), R.drawable.ic_list_tva_rate));
        menu.add(new MyDatas(6, getString(R.string.informations_note), R.drawable.ic_list_info_note));
        menu.add(new MyDatas(7, getString(R.string.users), R.drawable.ic_list_users));
        menu.add(new MyDatas(8, getString(R.string.my_account), R.drawable.ic_list_info));

        // Column count comes from R.integer.grid_datas, so it can vary with the device
        // configuration.
        GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), getResources().getInteger(R.integer.grid_datas));
        recyclerView.setLayoutManager(layoutManager);

        MyDatasListAdapter adapter = new MyDatasListAdapter(this, menu);
        recyclerView.setAdapter(adapter);

        // ItemClickSupport reports the tapped adapter position, which onItemSelected turns into an
        // entry id.
        ItemClickSupport.addTo(recyclerView)
                .setOnItemClickListener((recyclerView, position, v) -> {
                    onItemSelected(position);
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button; other items go to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onItemSelected(int position) {
        Intent intent = null;

        // Example: tapping position 2 reads id 10 and opens ItemProductOptionsActivity, while
        // position 3 reads id 2 and opens ItemSaleMethodActivity.
        switch (menu.get(position).getId()) {
            case 0:
                intent = new Intent(this, ItemProductActivity.class);
                break;
            case 1:
                intent = new Intent(this, ItemRubricActivity.class);
                break;
            case 2:
                intent = new Intent(this, ItemSaleMethodActivity.class);
                break;
            case 3:
                intent = new Intent(this, ItemPaymentMeanActivity.class);
                break;
            case 4:
                intent = new Intent(this, ItemTvaCodeActivity.class);
                break;
            case 5:
                intent = new Intent(this, ItemTvaRateActivity.class);
                break;
            case 6:
                intent = new Intent(this, ItemInfoNoteActivity.class);
                break;
            case 7:
                intent = new Intent(this, ItemUserActivity.class);
                break;
            case 8:
                intent = new Intent(this, ItemInfoActivity.class);
                break;
            case 9:
                intent = new Intent(this, ClientActivity.class);
                break;
            case 10:
                intent = new Intent(this, ItemProductOptionsActivity.class);
                break;
        }
        startActivity(intent);
    }
}
