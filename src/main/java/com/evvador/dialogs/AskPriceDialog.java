/*
 * Lets the user enter a price for an orderable item on a custom keypad as a small expression such
 * as 2*3.5+4, showing the evaluated total and the total quantity as they type. Each key release
 * appends to the text under a few flag rules and evaluates the whole text with exp4j into result.
 * update then re-parses the same text with parseEquationQuantity into Detail quantity and price
 * pairs and refreshes both labels. The positive button passes the Detail list to the subclass's
 * onValid.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.graphics.Point;
import android.inputmethodservice.KeyboardView;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Orderable;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyKeyboardView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

public abstract class AskPriceDialog extends MyDialog {

    public final static String TAG = "AskPriceDialog";

    public Callable<Void> callable;
    /**
     * Receives the list rebuilt on every key release; it is called only when the list holds at
     * least one entry.
     */
    public abstract void onValid(ArrayList<AskPriceDialog.Detail> details);

    private TextView textViewResult;
    private TextView textViewQuantity;
    private TextView editTextKeyBoard;

    private ArrayList<Detail> details;

    /**
     * A period is accepted once, until minus, plus, multiply or clear re-enables it. A period also
     * blocks later stars until plus or clear.
     */
    private boolean authorizeMultiply;
    private boolean authorizeMinus;
    private boolean authorizePeriod;

    /**
     * Value of the whole expression, rounded to the currency's decimals; it keeps the last
     * successful evaluation when the text does not parse.
     */
    private double result;
    private int quantity;
    private Orderable orderable;
    /**
     * In edit mode the plus key is ignored, so the text stays a single term.
     */
    private boolean editMode;

    /**
     * Splits the text on plus into terms, and each term on star into quantity and price,
     * rebuilding details from scratch. A term q*p gives Detail(q, p) and a lone number p gives
     * Detail(1, p). A negative price is stored as its absolute value with the quantity negated.
     * For example, 2*3.5+-4 gives (2, 3.5) and (-1, 4), total 1; an empty term or one like 3-1
     * adds nothing.
     */
    public int parseEquationQuantity(String tmp) {

        details.clear();

        String[] moreDetails = tmp.split("\\+");

        int totalQuantity = 0;

        for(String d : moreDetails) {

            // split drops trailing empty strings, so an unfinished 2* yields one part and is read
            // as price 2 with quantity 1; parts after a second star are ignored.
            String[] quantityPrice = d.split("\\*");

            int quantity;
            float price;
            boolean withPriceDetail = false;

            if (quantityPrice.length > 0) {
                try {

                    if (quantityPrice.length > 1) {

                        price = Float.parseFloat(quantityPrice[1]);

                        if (price < 0) {
                            price = Math.abs(price);
                            withPriceDetail = true;
                        }

                        // A quantity that is not a whole number, as in 1.5*2, throws here and the
                        // term is skipped.
                        if (withPriceDetail)
                            quantity = Integer.parseInt(quantityPrice[0]) * -1;
                        else
                            quantity = Integer.parseInt(quantityPrice[0]);

                        details.add(new Detail(quantity, price));

                    } else {

                        price = Float.parseFloat(quantityPrice[0]);

                        if (price < 0) {
                            price = Math.abs(price);
                            withPriceDetail = true;
                        }

                        quantity = 1;

                        if (withPriceDetail)
                            quantity *= -1;

                        details.add(new Detail(quantity, price));

                    }

                    totalQuantity += quantity;

                } catch (NumberFormatException numberEx) {

                }

            }
        }

        // A zero total, for example from 1+-1 or from no valid term, is reported as 1, so the
        // quantity label never reads 0.
        return (totalQuantity == 0 ? 1 : totalQuantity);
    }

    /**
     * Recomputes details and quantity from the text, then shows result as the caller left it, with
     * the currency symbol, and the quantity with the item's short name.
     */
    public void update(String string) {
        // Parse each quantity and price to get total quantity
        quantity = parseEquationQuantity(string);

        textViewResult.setText("=" + Tools.roundDecimals(getContext(), result) + MyCurrency.getSymbol(getContext()));
        textViewQuantity.setText(quantity + " " + orderable.getShortName());
    }

    public AskPriceDialog(Context context, Orderable orderable) {
        this(context, orderable, false);
    }

    public AskPriceDialog(final Context context, Orderable orderable, boolean editMode) {
        super(context, View.inflate(context, R.layout.ask_price_dialog, null));

        if (AppSingleton.getInstance().isTablet)
            setTitle(R.string.define_price);

        MyKeyboardView keyboardView = (MyKeyboardView) getView().findViewById(R.id.MyKeyboardView);
        editTextKeyBoard = (TextView) getView().findViewById(R.id.textView1);
        textViewResult = (TextView) getView().findViewById(R.id.textViewResult);
        textViewQuantity = (TextView) getView().findViewById(R.id.textViewQuantity);

        this.orderable = orderable;
        this.editMode = editMode;

        authorizeMultiply = true;
        authorizeMinus = true;
        authorizePeriod = true;

        details = new ArrayList<Detail>();

        quantity = 1;

        // Starts from the item's current price, so for a price of 12.5 the parsed text 12.5 yields
        // one Detail (1, 12.5) before any key is pressed.
        result = orderable.getPriceInPoints();

        update(String.valueOf(result));

        keyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            @Override
            public void onPress(int keyCode) {

            }

            @Override
            public void onRelease(int keyCode) {

                String tmp = editTextKeyBoard.getText().toString();
                // Built only to turn the keypad's key code into its character.
                KeyEvent key = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
                char code = (char) key.getUnicodeChar();

                // Is it a number
                if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {

                    tmp += (code);
                    editTextKeyBoard.setText(tmp);

                    // Is it the period
                } else if (keyCode == KeyEvent.KEYCODE_PERIOD) {

                    // Multiply is blocked even when the period itself is refused, so no star can
                    // follow a decimal point until plus or clear.
                    if (authorizePeriod) {
                        tmp += code;
                        editTextKeyBoard.setText(tmp);
                    }

                    authorizeMultiply = false;
                    authorizePeriod = false;

                    // Is it minus char
                } else if (keyCode == KeyEvent.KEYCODE_MINUS) {
                    // Always appended, and it re-allows a period for the number that follows, as
                    // in -2.5.
                    tmp += (code);
                    editTextKeyBoard.setText(tmp);

                    authorizePeriod = true;
                    authorizeMinus = false;

                    // Is it the plus key
                } else if (keyCode == KeyEvent.KEYCODE_PLUS && !editMode) {

                    // A plus starts a new term, so a star and a period are allowed again.
                    authorizeMultiply = true;
                    authorizePeriod = true;

                    tmp += code;
                    editTextKeyBoard.setText(tmp);

                    // Is it multiply char
                } else if (keyCode == KeyEvent.KEYCODE_NUMPAD_MULTIPLY) {

                    // A star re-allows a period for the price part of the term.
                    if (authorizeMultiply) {
                        authorizePeriod = true;
                        tmp += code;
                        editTextKeyBoard.setText(tmp);
                    }

                    // Clean button
                } else if (keyCode == KeyEvent.KEYCODE_C) {
                    // Clear empties the text and zeroes result; the later evaluation of the empty
                    // text fails, so the display keeps 0.
                    authorizeMultiply = true;
                    authorizePeriod = true;

                    editTextKeyBoard.setText("");
                    result = 0.0;
                    textViewResult.setText("=" + Tools.roundDecimals(context, 0.0) + MyCurrency.getSymbol(context));
                }

                try {

                    // An incomplete expression such as 2* throws and is ignored, leaving result
                    // unchanged; a successful value is rounded to the currency decimals and
                    // narrowed to float precision.
                    Expression e = new ExpressionBuilder(editTextKeyBoard.getText().toString()).build();
                    result = (float) Tools.round(e.evaluate(), MyCurrency.getDecimals(context));

                } catch(Exception ex) { }

                // Runs after every key, so details and the quantity label always follow the
                // current text.
                update(editTextKeyBoard.getText().toString());
            }

            @Override
            public void onKey(int primaryCode, int[] keyCodes) {

            }

            @Override
            public void onText(CharSequence text) {

            }

            @Override
            public void swipeLeft() {

            }

            @Override
            public void swipeRight() {

            }

            @Override
            public void swipeDown() {

            }

            @Override
            public void swipeUp() {

            }
        });

        setPositiveListener(new View.OnClickListener() {
            public void onClick(View view) {
                // With no parsable term the click is ignored and the dialog stays open.
                if (details.size() > 0)
                    onValid(details);
            }
        });
        setNegativeListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });

        // get the Display Object
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        if (AppSingleton.getInstance().isTablet)
            width /= 2;

        get().getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * One priced line. The price is stored non-negative, and a negative quantity marks an entry
     * typed with a negative price.
     */
    public class Detail {
        public int quantity;
        public float price;

        public Detail(int quantity, float price) {
            this.quantity = quantity;
            this.price = price;
        }
    }
}
