/*
 * Declares what an order-taking screen exposes to the adapters, dialogs and other classes that
 * work with it: item clicks, choosing a client and its callback, setting up and saving an order,
 * cash handling, printing, and access to its adapters, progress bar, context and start bundle. It
 * holds no state; each implementation decides how these calls interact.
 */
package com.evvador.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.evvador.adapter.OrderAdapter;
import com.evvador.adapter.OrderableRecyclerView;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Orderable;
import com.evvador.dialogs.productoptions.ChooseMenuTabletDialog;

import java.util.concurrent.Callable;

public interface TakeOrderInterface {

    void _launchChooseClient();

    void onItemClick(Orderable orderable);

    void onItemLongClick(Orderable orderable);

    void setClientCallable(Callable callbackClient);

    /**
     * Every identifier comes in as a plain number, so callers need only ids, not the order or
     * client objects.
     */
    void initialize(long orderId, long clientId, int current_position_view, long deliveryId);

    void cash(View v);

    ChooseMenuTabletDialog getFormulaSliding();

    boolean isCreationMode();

    LinearLayout getProgressBar();

    void addToList(int quantity, int identifier, OrderDetail addedOrderDetail);

    OrderAdapter getOrderAdapter();

    OrderableRecyclerView getRecyclerViewAdapterForProducts();

    /**
     * get the @see Context of this @see Activity
     * @return ContextClientActivity
     */
    ContextClientActivity getContext();

    /**
     *  get start bundle
     *  @return Bundle start bundle
     */
    Bundle getBundle();

    void launchAutomaticPrinting(boolean hasKitchenPrint, boolean hasDevicePrint, int copies);

    long saveOrder(long orderID);
}
