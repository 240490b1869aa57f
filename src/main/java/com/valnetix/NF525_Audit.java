/*
 * Holds one audit-trail record and turns it into the forms other code needs. getTitle and
 * getSubtitle parse Description as the JSON built by TracingDatabaseManager.getJsonLine and pick
 * its title or datas entries according to Code. writeJSON builds an export object with the
 * description nested. toArray and toString(previousSignature) give flat, comma-free and
 * comma-joined views that share one fixed timestamp format. The constructor sets the chaining
 * fields to "" and "N", and readers of stored rows overwrite them afterwards through the setters.
 */
package com.valnetix;

import android.util.Log;

import com.evvador.tools.Tools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NF525_Audit {
    /**
     * Fixed-width year-to-second pattern shared by toArray and toString, so both flat forms render
     * Horodatage the same way whatever pattern writeJSON uses.
     */
    public final static DateFormat signatureDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    private int AuditId;
    private int Operation;
    private int Code;
    private String Description;
    private Date Horodatage;
    private String Operateur;
    private String Terminal;
    private String Signature;
    /**
     * Filled from the SERVICE_DATE column when rows are read back; neither writeJSON nor the flat
     * forms output it.
     */
    private String periodDate;
    /**
     * The flag is "N" when there is no previous signature and "O" when there is one, the rule
     * TracingDatabaseManager.insert applies before signing.
     */
    private String previousSignature, hasReportSignature;

    private static final String TAG = "NF525_Audit";

    public NF525_Audit(int auditId, int nf525_operation_id,int operation_code, String description, String periodDate, Date horodatage, String log_id, String device, String signature){
        this.AuditId = auditId;
        this.Operation = nf525_operation_id;
        this.Code = operation_code;
        this.Description = description;
        this.Horodatage = horodatage;
        this.periodDate = periodDate;
        this.Operateur = log_id;
        this.Terminal = device;
        this.Signature = signature;
        this.hasReportSignature ="N";
        this.previousSignature = "";
    }

    public String getPeriodDate() {
        return periodDate;
    }

    public String getPreviousSignature() {
        return previousSignature;
    }

    public void setPreviousSignature(String previousSignature) {
        this.previousSignature = previousSignature;
    }

    public String hasReportSignature() {
        return hasReportSignature;
    }

    public void setHasReportSignature(String hasReportSignature) {
        this.hasReportSignature = hasReportSignature;
    }

    public int getCode() {
        return Code;
    }

    public void setCode(int code) {
        Code = code;
    }

    public int getOperation(){
        return Operation;
    }

    public String getDescription(){
        return Description;
    }

    /**
     * Any parse failure or missing title key yields "Undefined" rather than an exception.
     */
    public String getTitle() {
        try {
            JSONObject json = new JSONObject(getDescription());
            return json.getString("title");
        } catch (JSONException ex) {
            return "Undefined";
        }
    }


    /**
     * Code chooses which datas entries are joined with " / ", and its cases mix internal and
     * regulatory constants whose values do not collide. For example, Code 170 with data_1 to
     * data_4 set to a, b, c, d gives "a / b / c / d". A selected key that is missing, or a
     * Description that cannot be parsed, returns "Undefined JSONException". Unlisted codes return
     * an empty string.
     */
    public String getSubtitle(){
        try {
            JSONObject json = new JSONObject(getDescription());
            JSONObject description = json.getJSONObject("datas");
            switch (getCode()){
                case Intern_Operation.ORDER_EDIT: //1000
                    return description.getString("data_1");

                case Intern_Operation.CANCEL_ADVANCE_PAYMENT: //2002
                case Intern_Operation.ADD_ADVANCE_PAYMENT://2000
                case NF525_Operation.AUDIT_ARCHIVE_PERIOD://20
                case NF525_Operation.AUDIT_INTEGRITY_DEFAULT://90
                case NF525_Operation.AUDIT_REVERSE_TICKET://190
                case Intern_Operation.SPLIT_NOTE://2006
                case Intern_Operation.SERVICE_OPEN://3000
                case Intern_Operation.SERVICE_CLOSE://3001
                case Intern_Operation.ITEM_CANCEL_FREE://10003
                case Intern_Operation.ITEM_FREE://10002
                    return description.getString("data_1") + " / "  + description.getString("data_2");

                case NF525_Operation.AUDIT_CASH_OVERFLOW://170
                    return description.getString("data_1")+ " / " + description.getString("data_2") + " / " + description.getString("data_3")+ " / " + description.getString("data_4");

                case Intern_Operation.ACCOUNT_CLIENT: //2005
                    return description.getString("data_1")+ " / " + description.getString("data_2") + " / " + description.getString("data_3");


                case NF525_Operation.AUDIT_ARCHIVE_EXERCICE://30
                case NF525_Operation.AUDIT_TERMINAL_CLOSE://40
                case NF525_Operation.AUDIT_CLOSE_EXERCICE://60
                case NF525_Operation.AUDIT_ONLINE_MODE://120
                case NF525_Operation.AUDIT_ACCOUNTANT_TRANSFERT://180
                case NF525_Operation.AUDIT_MAINTENANCE://240
                case NF525_Operation.AUDIT_INITILIZATION_DATA://260
                case NF525_Operation.AUDIT_FISCAL_CONTROL://280
                case NF525_Operation.AUDIT_EVOLUTION_CONFORMITY://270
                case NF525_Operation.AUDIT_REMOVE_JUSTIFICATIVE://310
                    return "";

                case NF525_Operation.AUDIT_PREFERENCE_EDIT: //300
                case Intern_Operation.ITEM_REMOVE:// 10001
                case Intern_Operation.ITEM_DISCOUNT:// 10004
                    return description.getString("data_1") + " / "+description.getString("data_2") + " / "+ description.getString("data_3");

                case NF525_Operation.AUDIT_CLOSE_PERIOD: //50
                case NF525_Operation.AUDIT_SPECIAL_FUNCTION: //100
                case NF525_Operation.AUDIT_USER_HABILITATION: //130
                case NF525_Operation.AUDIT_UNVAILABLE_PRINTER: //150
                case NF525_Operation.AUDIT_RESET: //200
                case NF525_Operation.AUDIT_SAVE: //230
                case NF525_Operation.AUDIT_SOFTWARE_VERSION: //250
                    return description.getString("data_1");

                // Unlike the other multi-field cases this one starts at data_2, so data_1 is never
                // shown for this code.
                case Intern_Operation.PRINT_TICKET: //2003
                    return description.getString("data_2") + " / "+ description.getString("data_3");

                default:  return "";
            }
        } catch (JSONException ex) {
            return "Undefined JSONException";
        }

    }

    /**
     * Description is re-parsed so it nests as an object instead of a quoted string. If it is not
     * valid JSON, the exception is only logged and the returned object holds just the keys put
     * before it: id, operation and code.
     */
    public JSONObject writeJSON(){
        JSONObject object = new JSONObject();
        try {
            object.put("id",AuditId);
            object.put("operation",Operation);
            object.put("code",Code);
            object.put("description",new JSONObject(Description));
            // A new formatter is built on each call with the shared date pattern, separate from
            // signatureDateFormat.
            object.put("date",new SimpleDateFormat(Tools.DEFAULT_DATE_PATTERN, Locale.getDefault()).format(Horodatage));
            object.put("log",Operateur);
            object.put("device",Terminal);
            object.put("signature", Signature != null ? Signature : "");
        } catch (JSONException e) {
            Log.e(TAG,"JSONException",e);
        }
        return object;
    }


    public void setDescription(String description) {
        this.Description = description;
    }

    public Date getHorodatage() {
        return Horodatage;
    }

    public void setHorodatage(Date horodatage) {
        this.Horodatage = horodatage;
    }

    public String getOperateur() {
        return Operateur;
    }

    public void setOperateur(String operateur) {
        this.Operateur = operateur;
    }

    public String getTerminal() {
        return Terminal;
    }

    public void setTerminal(String terminal) {
        this.Terminal = terminal;
    }

    public String getSignature() {
        return Signature;
    }

    public void setSignature(String signature) {
        Signature = signature;
    }

    public int getAuditId() {
        return AuditId;
    }

    public void setAuditId(int auditId) {
        AuditId = auditId;
    }

    /**
     * Six fields in fixed order (operation, description, timestamp, operator, terminal,
     * signature), with a null signature written as "". AuditId, Code, periodDate and the chaining
     * fields are left out.
     */
    public String[] toArray(){
        return new String[]{
                String.valueOf(Operation),
                Description,
                signatureDateFormat.format(Horodatage),
                Operateur,
                Terminal,
                Signature != null ? Signature : ""
        };
    }

    /**
     * Null fields come out as the text null through StringBuilder, and previousSignature must not
     * be null because isEmpty is called on it. With an empty argument the string ends in "N,"
     * followed by nothing.
     */
    public String toString(String previousSignature) {
        StringBuilder s = new StringBuilder();
        s.append(AuditId).append(",");
        s.append(Operation).append(",");
        s.append(Description).append(",");
        s.append(signatureDateFormat.format(Horodatage)).append(",");
        s.append(Operateur).append(",");
        s.append(Terminal).append(",");
        // The flag comes from the argument, not from the hasReportSignature field, with the same
        // meaning: "N" when the argument is empty, "O" when there is a previous signature.
        s.append(previousSignature.isEmpty() ? "N" : "O").append(",");
        s.append(previousSignature);
        return s.toString();
    }
}
