/*
 * Static helpers used across the app: package lookup and launch, list view sizing, licence expiry
 * checks against account data in the AppSingleton database, barcode scanning behind a camera
 * permission check, date formatting and comparison, padding and joining strings, Base64 JSON files
 * under MyApplication.MAIN_DIRECTORY, rounding and bitmap tiling. isExpired and getExpirationDays
 * parse the stored expiration date with the same pattern, and checkExpiration uses isExpired to
 * decide whether to show a dialog. readCryptedJSONFile reads back, through
 * stringifyCryptedJSONFile, what createCryptedJSONFile writes. Apart from its public static
 * strings, the class keeps no state.
 */
package com.evvador.tools;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvador.activities.MyCaptureActivity;
import com.evvador.datas.MyCurrency;
import com.evvador.dialogs.LicenceExpiredDialog;
import com.evvador.manager.RequestCodeManager;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyApplication;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Tools{

    public static String TAG = "Tools";
    /**
     * dateIsAfter and now use this pattern, and isExpired and getExpirationDays write the same
     * pattern out literally, so stored dates need a four-digit year, month, day and 24-hour time
     * separated this way.
     */
    public static String DEFAULT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /**
     * Both patterns print full day and month names, so passing them to millisecondsToString gives
     * text in the device's default language.
     */
    public static String STRING_FULL_DATE_PATTERN = "EEEE d MMMM yyyy";
    public static String STRING_DATE_PATTERN = "EEEE d MMMM";

    /**
     * Returns true whenever the package manager knows the package, whether or not it has a
     * launcher entry; the only exception caught is NameNotFoundException.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String PLAY_STORE_PACKAGE = "com.android.vending";
    /**
     * Sets the list's height so it shows every row at once. Each row is built fresh from the
     * adapter without a recycled view and then measured. The total is the sum of the row heights
     * plus one divider between each pair: 3 rows of 48 px with 2 px dividers give 144 + 4 = 148
     * px.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View view = listAdapter.getView(i, null, listView);
            // Zero for both specs means unspecified mode, so each row reports its natural size.
            view.measure(0, 0);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // With an empty adapter, count - 1 is -1, and Math.max keeps the divider total at 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public static void setUpExpiration(Activity ctx, TextView tv) {
    }

    /**
     * An account with a Stripe subscription or a direct debit entry is never expired. Any other
     * account is expired once its stored expiration date is in the past. A date that fails to
     * parse counts as not expired.
     */
    private static boolean isExpired() {

        if( !AppSingleton.getInstance(  ).database.accountInformationHelper.getStripeSubscription(  ).isEmpty(  ) ) return false;

        if( !AppSingleton.getInstance(  ).database.accountInformationHelper.getDirectDebit().isEmpty(  ) ) return false;

        try {
            SimpleDateFormat myFormatObj = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date currentDate = Calendar.getInstance().getTime();
            Date expirationDate = myFormatObj.parse( AppSingleton.getInstance(  ).database.accountInformationHelper.getExpirationDate() );

            // difference in milliseconds
            long diff = expirationDate.getTime() - currentDate.getTime();

            // Equal times give a difference of 0, which is not expired.
            return diff < 0;
        } catch (ParseException e) {
            Log.e(TAG, "ParseException "+e.getMessage() );
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the days left until the stored expiration date. The result is negative once the date
     * has passed, and 0 when the date fails to parse, which looks the same as expiring today.
     */
    public static int getExpirationDays(  ) {
        try {
            SimpleDateFormat myFormatObj = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date currentDate = Calendar.getInstance().getTime();

            Date expirationDate = myFormatObj.parse(  AppSingleton.getInstance(  ).database.accountInformationHelper.getExpirationDate() );

            // difference in milliseconds
            long diff = expirationDate.getTime() - currentDate.getTime();

            // The millisecond difference is divided as a float and rounded to the nearest day. 36
            // hours left gives 1.5, which rounds to 2. Twelve hours past gives -0.5, which
            // Math.round turns into 0.
            int days = Math.round(diff / (1000F*60F*60F*24F) );

            return days;
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG, "ParseException "+e.getMessage() );
        }

        return 0;
    }

    /**
     * Returns true and shows a licence-expired dialog when isExpired reports expiry. The dialog's
     * onValid callback finishes ctx. Any exception is written to the app's log table and the
     * method then returns false.
     */
    public static boolean checkExpiration( Activity ctx) {

        try {
            if( isExpired() ) {
                LicenceExpiredDialog aed = new LicenceExpiredDialog( ctx, AppSingleton.getInstance().login, true ) {
                    @Override
                    public void onValid() {
                        ctx.finish();
                    }
                };
                aed.show();

                return true;
            }
        }
        catch (Exception ex){
            AppSingleton.getInstance(  ).database.logCatHelper.insert_E(TAG, "Exception " + ex.getMessage());
        }

        return false;
    }

    /**
     * When the camera permission is missing, this only asks for it with request code
     * MY_PERMISSIONS_REQUEST_CAMERA. The scan does not start until the method is called again
     * after the grant.
     */
    public static void takePhoto( Activity ctx ) {

        if ( ContextCompat.checkSelfPermission( ctx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ctx, new String[]{Manifest.permission.CAMERA}, RequestCodeManager.MY_PERMISSIONS_REQUEST_CAMERA);
        } else {
            // Scanning runs in MyCaptureActivity with a beep and locked orientation; the
            // IntentIntegrator delivers the result to ctx's activity result.
            IntentIntegrator integrator = new IntentIntegrator( ctx );
            integrator.setCaptureActivity(MyCaptureActivity.class);
            integrator.setBeepEnabled(true);
            integrator.setOrientationLocked(true);
            integrator.initiateScan();
        }
    }

    public static Spanned fromHtml(String html) {
        Spanned result;
        // From API 24 this calls the flagged overload in legacy mode; older versions only have the
        // single-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * Mind the argument order: returns true when dateReference is later than dateBase. Both
     * strings must match DEFAULT_DATE_PATTERN. A parse failure on either one, or equal times,
     * gives false.
     */
    public static boolean dateIsAfter(String dateBase, String dateReference) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DEFAULT_DATE_PATTERN, Locale.getDefault());
        try {
            Date date1 = simpleDateFormat.parse(dateBase);

            Date date2 = simpleDateFormat.parse(dateReference);

            return  date2.after(date1);
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Returns false when the package has no launch intent (not installed, or no launcher entry) or
     * when no activity accepts it.
     */
    public static boolean openApp( Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        try {
            Intent i = manager.getLaunchIntentForPackage(packageName);
            if (i == null) {
                return false;
            }
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Left-justifies the string in a field of pNumberOfSpaces characters, so ("ab", 5) gives "ab
     * ". Longer strings are not cut. A width below 1 makes the format string invalid, and
     * String.format then throws.
     */
    public static String padRight( String pString, int pNumberOfSpaces ) {
        return String.format("%1$-" + pNumberOfSpaces + "s", pString );
    }

    /**
     * Right-justifies text in a field of length characters, so ("7", 3) gives "  7". Longer text
     * comes back whole.
     */
    public static String padLeft(String text, int length) {
        return String.format("%1$"+length+ "s", text);
    }

    /**
     * Writes the JSON text Base64-encoded into fileName under MyApplication.MAIN_DIRECTORY and
     * replaces any earlier content. Base64.DEFAULT inserts line breaks, and the reader's decoder
     * skips them. Returns false when json is null, when it serializes to empty text, or when
     * writing throws.
     */
    public static boolean createCryptedJSONFile(Context context, JSONObject json, String fileName) {
        if (json != null && !json.toString().isEmpty()) {
            try {
                File dirPath = new File(MyApplication.MAIN_DIRECTORY);

                // if create main directory fail
                if (!dirPath.mkdirs()) {
                    AppSingleton.getInstance(  ).database.logCatHelper.insert_E(TAG, fileName + " / failure or if the directory already existed.");
                }

                File file = new File(dirPath.getAbsolutePath(), fileName);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(new FileOutputStream(file, false));
                BufferedWriter bw = new BufferedWriter(myOutWriter);
                try {
                    String raw = json.toString();

                    // The bytes use the platform default charset, the same one the decoding in
                    // stringifyCryptedJSONFile uses to build its String.
                    String str = new String(Base64.encode(raw.getBytes(), Base64.DEFAULT));

                    bw.write(str);
                    bw.flush();
                } finally {
                    // Closing in finally releases the file even when writing fails; the exception
                    // still reaches the outer catch.
                    bw.close();
                }

                return true;
            } catch (Exception e) {
                Log.e(TAG, "Erreur d'initialisation du fichier " + fileName);
            }
        } else
            AppSingleton.getInstance(  ).database.logCatHelper.insert_E(TAG, "Fichier JSON corrompu / " + fileName);
        
        return false;
    }

    /**
     * Reads the whole file and Base64-decodes it back into text. Any failure, including a missing
     * file or invalid Base64, returns null and writes a log entry tagged with the file name.
     */
    public static String stringifyCryptedJSONFile(Context context, String sFileName) {
        try {
            File dirPath = new File(MyApplication.MAIN_DIRECTORY);
            dirPath.mkdirs();
            File file = new File(dirPath.getAbsolutePath(), sFileName);

            FileInputStream inputStream = new FileInputStream(file);
            String decodedValue;
            try {
                StringBuilder builder = Parser.convertStreamToString(inputStream);
                builder.append("");
                decodedValue = new String(Base64.decode(builder.toString().getBytes(), Base64.DEFAULT));
            } finally {
                inputStream.close();
            }

            return decodedValue;
        } catch (Exception fileNotFound) {
            AppSingleton.getInstance(  ).database.logCatHelper.insert_E(sFileName, "Erreur de lecture du fichier");
        }

        return null;
    }

    /**
     * Returns null when the file cannot be read or when its decoded text is not valid JSON; JSON
     * errors are not logged.
     */
    public static JSONObject readCryptedJSONFile(Context context, String sFileName) {
        try {
            String stringValue = stringifyCryptedJSONFile(context, sFileName);
            if (stringValue != null) return new JSONObject(stringValue);
        } catch (Exception e) {}

        return null;
    }

    /**
     * Does the same package manager lookup as isAppInstalled and returns the result through a
     * local flag.
     */
    public static boolean isApplicationInstalled(Context context, String bundleId) {
        PackageManager packageManager = context.getPackageManager();
        boolean app_installed = false;
        try {
            packageManager.getApplicationInfo(bundleId, 0);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }


    /**
     * Puts the delimiter only between neighbouring elements, so [a, b, c] with ", " gives "a, b,
     * c". An empty list gives "", and null elements print as "null".
     */
    public static String implode(String delimiter, java.util.List<String> array) {
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<array.size();i++) {
            sb.append(array.get(i));
            if (i + 1 > 0 && i < array.size() - 1) {
                sb.append(delimiter);
            }
        }
        return sb.toString();
    }

    /**
     * Floats print in Float.toString form, so [1.5, 2.0] with ";" gives "1.5;2.0", which
     * explodeFloat can parse back.
     */
    public static String implodeFloat(String delimiter, ArrayList<Float> array) {
        StringBuffer sb = new StringBuffer();
        for(int i=0;i<array.size();i++) {
            sb.append(array.get(i));
            if (i + 1 > 0 && i < array.size() - 1) {
                sb.append(delimiter);
            }
        }
        return sb.toString();
    }

    /**
     * Splits on ';' and trims each part. Parts that are not numbers, empty ones included, are
     * silently dropped, so "1; x;;2.5" gives [1.0, 2.5]. Null input gives an empty list.
     */
    public static ArrayList<Float> explodeFloat(String str){
        ArrayList<Float> list = new ArrayList<>();
        if( str != null ) {
            String[] arr = str.split(";");

            for (int i = 0; i < arr.length; i++) {
                try {
                    list.add(Float.parseFloat(arr[i].trim()));

                } catch (NumberFormatException ignored) {
                }
            }
        }
        return list;
    }

    /**
     * Greedy word wrap. Each word gets a trailing space, and a new line starts when the next word
     * would push the line past maxLineSize. Every line ends with a space and '\n'. A word longer
     * than the limit sits alone on its line and is not cut, and an overlong first word is preceded
     * by an empty line. Example: "ab cd ef" with 6 gives "ab cd \nef \n".
     */
    public static String cutString(String str, int maxLineSize){
        StringBuilder cutStr = new StringBuilder();
        StringBuffer strBuf = new StringBuffer();
        String[] tabStr = str.split(" ");
        for(int i = 0 ; i < tabStr.length ; i++){
            tabStr[i] = tabStr[i]+" ";
            if(strBuf.length() + tabStr[i].length() <= maxLineSize)
                strBuf.append(tabStr[i]);
            else{
                cutStr.append(strBuf).append('\n');
                strBuf = new StringBuffer();
                strBuf.append(tabStr[i]);
            }
        }
        return cutStr.append(strBuf).append('\n').toString();
    }

    /**
     * 24 × 60 × 60 × 1000; getExpirationDays uses the same value written as a float product.
     */
    public static final int ONE_DAY_IN_MILLISECONDS = 86400000;

    /**
     * Formats an epoch time in milliseconds using the device's default time zone and locale.
     */
    public static String millisecondsToString( long pTime, String pFormat ) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pFormat, Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis( pTime );
        return simpleDateFormat.format(calendar.getTime());
    }

    /**
     * The decimal count comes from the currency settings. 0, 1, 3 and 4 get their own pattern, and
     * any other value, 2 included, uses two decimals. "#0" keeps at least one integer digit, so
     * 0.5 prints as "0.50". DecimalFormat rounds half-even and uses the default locale's
     * separator.
     */
    public static String roundDecimals(Context ctx, double d){
        DecimalFormat re;
        int dec = MyCurrency.getDecimals( ctx );
        if(dec == 0){
            re = new DecimalFormat("#0");
        }
        else if(dec == 1){
            re = new DecimalFormat("#0.0");
        }
        else if(dec == 3){
            re = new DecimalFormat("#0.000");
        }
        else if(dec == 4){
            re = new DecimalFormat("#0.0000");
        }
        else
            re = new DecimalFormat("#0.00");

        return re.format(d);
    }

    public static int getYear(){
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR);
    }

    public static String now(){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DEFAULT_DATE_PATTERN, Locale.getDefault());
        return simpleDateFormat.format(new Date());
    }

    /**
     * Only the day is moved to the 1st; the current time of day stays in the Calendar, but the
     * pattern drops it.
     */
    public static String beginningMonth(){
        Calendar c = Calendar.getInstance();
        c.set( Calendar.DAY_OF_MONTH, 1 );

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return simpleDateFormat.format(c.getTime() );
    }

    public static String today(){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return simpleDateFormat.format(new Date() );
    }

    /**
     * DatePicker months start at 0, as Calendar's do, so they pass through unchanged. The time of
     * day is left at the current time rather than midnight.
     */
    public static Date getDateFromDatePicker(DatePicker datePicker){
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year =  datePicker.getYear();

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        return calendar.getTime();
    }

    // Deletes the files of a tree; directories themselves are kept
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        else
            fileOrDirectory.delete();
    }

    // Removes accents (diacritical marks)
    public static String removeAccents(String str) {
        // NFD splits a letter such as é into its base letter and a combining mark, and the regex
        // removes the marks, so "café" becomes "cafe". Characters with no decomposition, such as
        // ø, stay as they are.
        return Normalizer.normalize(str, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Opens camera 0 with the legacy Camera API. When opening throws (camera busy, absent or not
     * permitted), the message is logged and null is returned.
     */
    public static Camera getCameraInstance(){
       Camera camera = null;
        try {
            camera = Camera.open(0);
        }
        catch (Exception e){
            AppSingleton.getInstance(  ).database.logCatHelper.insert_E(TAG, e.getMessage());
        }
        return camera;
    }

    /**
     * Scales the value, rounds half to even with Math.rint, then scales back. round(1.125, 2)
     * gives rint(112.5) = 112, so 1.12; round(1.375, 2) gives 138, so 1.38. TvaCalculator relies
     * on this for every amount.
     */
    public static double round(double value, int precision) {
        double scale = Math.pow(10, precision);
        return Math.rint(value * scale) / scale;
    }

    /**
     * Builds a bitmap nb times as wide and draws bmp1 side by side, copy k starting at x = k ×
     * width. A 40×20 image with nb 3 gives 120×20. An nb below 1 gives a width that createBitmap
     * rejects.
     */
    public static Bitmap overlay(Bitmap bmp1, int nb) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth() * nb, bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        for( int k = 1; k<nb; k++){
            canvas.drawBitmap(bmp1, bmp1.getWidth() * k, 0, null);
        }
        return bmOverlay;
    }


    /**
     * Maps only the top-row digit keys KEYCODE_0 to KEYCODE_9; every other code, numpad digits
     * included, gives an empty string.
     */
    public static String keyCodeToString ( int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                return "0";
            case KeyEvent.KEYCODE_1:
                return "1";
            case KeyEvent.KEYCODE_2:
                return "2";
            case KeyEvent.KEYCODE_3:
                return "3";
            case KeyEvent.KEYCODE_4:
                return "4";
            case KeyEvent.KEYCODE_5:
                return "5";
            case KeyEvent.KEYCODE_6:
                return "6";
            case KeyEvent.KEYCODE_7:
                return "7";
            case KeyEvent.KEYCODE_8:
                return "8";
            case KeyEvent.KEYCODE_9:
                return "9";
            default:
                break;
        }
        return "";
    }

}
