/*
 * Lets callers refresh an overview list and read its Notes.
 */
package com.evvador.adapter;

import com.evvador.datas.Note;

import java.util.List;

public interface OverviewAdapter  {
    void notifyDataSetChanged();
    List<Note> getItems();
}
