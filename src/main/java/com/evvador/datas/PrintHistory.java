/*
 * Records one printed document: note and ticket numbers, document number, service date, print and
 * line counts, log reference, document type, date and two signature strings.
 */
package com.evvador.datas;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PrintHistory {

    /**
     * Static formats shared by every instance, using the device default locale;
     * signatureDateFormat gives fourteen digits from year to seconds with no separators, while
     * dateFormat separates the parts with dashes, a space and colons.
     */
    public static DateFormat signatureDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private long id, idNote;
    private String nDocument, serviceDate,nTicket, nLog, typeDocument, firstSignature, lastSignature;
    private int nbPrint;
    private int nLines;
    private Date date;

    public PrintHistory(long id, long idNote, String nTicket, String nDocument, String serviceDate, int nbPrint, int nLines, String nLog, String typeDocument, Date date) {
        this.id = id;
        this.idNote = idNote;
        this.nDocument = nDocument;
        this.nbPrint = nbPrint;
        this.serviceDate = serviceDate;
        this.nTicket = nTicket;
        this.nLines = nLines;
        this.nLog = nLog;
        this.typeDocument = typeDocument;
        this.date = date;
        // Every new record starts with firstSignature set to "O"; lastSignature stays null until
        // setLastSignature is called.
        this.firstSignature = "O";
    }

    public String getServiceDate() {
        return serviceDate;
    }

    public String getLastSignature() {
        return lastSignature;
    }

    public void setLastSignature(String lastSignature) {
        this.lastSignature = lastSignature;
    }

    public void setFirstSignature(String firstSignature) {
        this.firstSignature = firstSignature;
    }

    /**
     * Returns the stored String, not a boolean, whatever the is prefix suggests.
     */
    public String isFirstSignature() {
        return firstSignature;
    }

    public String getnTicket() {
        return nTicket;
    }

    public long getId() {
        return id;
    }

    public long getIdNote() {
        return idNote;
    }

    public String getnDocument() {
        return nDocument;
    }

    public int getNbPrint() {
        return nbPrint;
    }

    public int getnLines() {
        return nLines;
    }

    public String getNLog() {
        return nLog;
    }

    public String getTypeDocument() {
        return typeDocument;
    }

    public Date getDate() {
        return date;
    }
}
