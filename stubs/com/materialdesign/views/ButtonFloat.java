// Stand-in for MaterialDesign's ButtonFloat (com.github.navasmdc:MaterialDesign, not served by
// the registry): a plain image button that layouts can inflate.
package com.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ButtonFloat extends ImageButton {
    public ButtonFloat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
