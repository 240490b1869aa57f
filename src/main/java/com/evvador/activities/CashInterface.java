/*
 * Declares an update callback and access to the current ticket note.
 */
package com.evvador.activities;

import com.evvador.datas.Note;

public interface CashInterface {
    public abstract void update();
    public abstract Note getTicket();
}
