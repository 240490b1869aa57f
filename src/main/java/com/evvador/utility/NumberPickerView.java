/*
 * Quantity picker: a text field between less and more buttons, starting at 1. Every change goes
 * through setValue, which accepts only 1 to 99 and, when a positive cap is set, nothing above
 * maxQty. The optional listeners run only after a change is accepted and receive a null view.
 * Tapping the field opens a PromptDialog for typing a number.
 */
package com.evvador.utility;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.dialogs.PromptDialog;

public class NumberPickerView extends LinearLayout
{
    public static final String TAG = "NumberPickerView";

    private Button moreBtn;
    private Button lessBtn;
    private EditText editText;
    private View.OnClickListener setOnMoreClickListener;
    private View.OnClickListener setOnLessClickListener;

    /**
     * -1, or any value of 0 or below, means no cap beyond the fixed 99.
     */
    private int maxQty;

    public NumberPickerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        View view = inflate(getContext(), R.layout.view_number_picker, this);

        lessBtn = (Button)view.findViewById(R.id.lessBtn);
        moreBtn = (Button)view.findViewById(R.id.moreBtn);
        editText = (EditText)view.findViewById(R.id.numberPicker2);
        editText.setText(String.valueOf("1"));

        maxQty = -1;

        moreBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Adds one to the shown number; with maxQty 5 and 5 shown, 6 is refused, the field
                // keeps 5 and the listener is not called.
                int newQty = Integer.valueOf(editText.getText().toString()) + 1;
                if(setValue(newQty) && setOnMoreClickListener != null)
                    setOnMoreClickListener.onClick(null);
            }
        });

        lessBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Subtracts one; at 1 the result 0 is refused, so the field never goes below 1
                // this way.
                int newQty = Integer.valueOf(editText.getText().toString()) - 1;
                if(setValue(newQty) && setOnLessClickListener != null)
                    setOnLessClickListener.onClick(null);
            }
        });

        //open keyboard to set custom quantity
        editText.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new PromptDialog(context, R.string.quantity, "", InputType.TYPE_CLASS_NUMBER, 0)
                {
                    @Override
                    public boolean onOkClicked(String value)
                    {
                        try
                        {
                            // Any accepted typed value, higher or lower than before, notifies the
                            // more listener; non-numeric input shows an error toast instead, and
                            // true is returned either way.
                            if(setValue(Integer.valueOf(value)) && setOnMoreClickListener != null)
                                setOnMoreClickListener.onClick(null);
                        } catch(NumberFormatException nfe)
                        {
                            Toast.makeText(context, R.string.error_entry, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                }.show();
            }
        });
    }

    /**
     * Throws NumberFormatException if the field text is not an integer.
     */
    public int getValue() { return Integer.valueOf(editText.getText().toString()); }
    public void setMaxQty(int max) { maxQty = max; }
    /**
     * Returns false and leaves the field unchanged when i is below 1, above 99, or above a
     * positive maxQty; with maxQty 10, setValue(12) fails and setValue(10) succeeds.
     */
    public boolean setValue(int i)
    {
        if(maxQty > 0 && i > maxQty) return false;
        if(i > 99) return false;

        if(i < 1) return false;

        editText.setText(String.valueOf(i));

        return true;
    }

    public void setOnLessClickListener(OnClickListener listener) { setOnLessClickListener = listener; }
    public void setOnMoreClickListener(OnClickListener listener) { setOnMoreClickListener = listener; }
}
