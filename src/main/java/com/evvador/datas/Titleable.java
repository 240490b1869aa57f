/*
 * Contract for items that expose a title, plus a subtitle that needs an Android Context.
 */
package com.evvador.datas;

import android.content.Context;

public interface Titleable {
    public String getTitle();
    public String getSubTitle(Context context);
}
