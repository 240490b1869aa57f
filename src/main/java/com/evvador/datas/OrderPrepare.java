/*
 * Pairs an order line with a sent flag of its own, fixed at construction and separate from the
 * line's sended field.
 */
package com.evvador.datas;

public class OrderPrepare {
    private OrderDetail order;
    private boolean sended;

    public OrderPrepare(OrderDetail order, boolean sended) {
        this.order = order;
        this.sended = sended;
    }

    public OrderDetail getOrder() {
        return order;
    }

    public boolean isSended() {
        return sended;
    }
}
