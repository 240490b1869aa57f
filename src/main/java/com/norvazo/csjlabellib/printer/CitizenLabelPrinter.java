/*
 * Drives a label printer over one PrinterConnection that can be open at a time, and reports every
 * outcome as an int code, where 0 means success. The connectLib overloads fill in a default port
 * and timeout, then open TCP, Bluetooth or USB; disconnect closes the link. clearOutput,
 * storeNVBitmap, sendData and print build byte arrays, send them, log them and turn
 * PrinterException values into library codes through toErrorCode. The getters and setters delegate
 * to one shared LabelSettings, which print reads from and printerCheck writes status flags into.
 * setContext must run before a USB connection or a search, and a connection must exist before
 * anything can be sent.
 */
package com.norvazo.csjlabellib.printer;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.norvazo.csjlabellib.command.ByteArrayBuilder;
import com.norvazo.csjlabellib.command.LabelSettings;
import com.norvazo.csjlabellib.command.NVBitmapCommand;
import com.norvazo.csjlabellib.exception.PrinterException;
import com.norvazo.csjlabellib.log.DataLogger;
import com.norvazo.csjlabellib.port.search.PrinterSearcher;
import com.norvazo.csjlabellib.port.search.SearchResult;
import com.norvazo.sdk.labelprint.CitizenPrinterInfo;
import com.norvazo.sdk.labelprint.LabelDesign;

import java.nio.charset.Charset;

public class CitizenLabelPrinter {
	/**
	 * Stays null until setContext succeeds; it is passed to the USB open and to PrinterSearcher.
	 */
	private Context context = null;
	/**
	 * Filled by connectLib when opening fails, and emptied again on each getLastError read.
	 */
	private String lastError = "";
	/**
	 * Null means not connected: connectLib returns 1001 while it is set, and every send path
	 * returns 1002 while it is null.
	 */
	private PrinterConnection connection;
	private DataLogger logger = null;
	/**
	 * Holds the user's print parameters and the status flags from the last printerCheck.
	 */
	private LabelSettings settings = new LabelSettings();
	static{
		Charset.availableCharsets();
	}

	public CitizenLabelPrinter() {
		logger = new DataLogger("CSJLabelLib");
	}

	/**
	 * Two-level mapping: errClass chooses the result, and only class 114 also looks at errCode.
	 * Example: (114, 203) gives 1202, (114, 999) gives 1101, (108, any) gives 1102, and any
	 * unlisted class gives 1101.
	 */
	private static int toErrorCode(int errClass, int errCode){
		int ret;
		//PrinterExceptionのエラーコードからライブラリのエラーコードへの変換
		switch(errClass){
		case 111: ret = 1104; break;
		case 114:
			switch(errCode){
			case 201: ret = 1201; break;
			case 203: ret = 1202; break;
			case 206: ret = 1204; break;
			case 207: ret = 1203; break;
			default: ret = 1101;
			} break;
		case 112: ret = 1105; break;
		case 106: ret = 1101; break;
		case 108: ret = 1102; break;
		case 109: ret = 1103; break;
		default: ret = 1101;
		}
		return ret;
	}

	public int getVersionCode(){
		return 101;
	}

	public String getVersionName() {
		return "1.01";
	}

	/**
	 * The field is cleared only when close returns 0, so after a failed close the same connection
	 * stays in place and a later call can try again. With no connection, or when an exception is
	 * thrown, the result is 1002.
	 */
	protected int disconnect() {
		int	ret;
		try {
			if(this.connection != null) {//接続あり
				ret = this.connection.close();
			}
			else {//接続なし
				ret = 1002;
			}
			if(ret == 0){//切断成功
				this.connection = null;
			}
		}
		catch(Exception ex) {//例外
			Log.e("CSJLabelLib", ex.toString()) ;
			return 1002;
		}
		return ret;
	}

	/**
	 * Read-once: the message is returned and then reset, so a second call gives an empty string.
	 */
	protected String getLastError() {
		String str = lastError;
		lastError = "";
		return str;
	}

	/**
	 * Sends an empty byte array through the same send path as print, so its result codes are the
	 * same.
	 */
	public int clearOutput(){
		byte[] msg;
		ByteArrayBuilder de = new ByteArrayBuilder();

		de.append(new byte[]{});
		msg = de.toByteArray();
		int ret;
		try{
			if (this.connection != null){
				ret = this.connection.send(msg);
				// Logging is skipped when send itself returns 1002.
				if (ret != 1002) logger.write(msg);
				return ret;
			}
			return 1002;
		}catch (PrinterException ex){
			ret = toErrorCode(ex.getErrorClass(), ex.getErrorCode());
		}catch (Exception ex){
			return 1104;
		}
		return ret;
	}
	
	/**
	 * Refuses with 1001 if a connection already exists. Types 0, 1 and 2 use id (port only for
	 * type 0), type 3 opens USB with no device chosen, and any other type gives 1101.
	 */
	protected int connectLib(int interfaceType, String id, int port, int timeout) {
		int ret;
		lastError = "";
		try {
			if(this.connection != null)
			{//接続済
				return 1001;
			}
			ret = 0;
			this.connection = new PrinterConnection();

			// Timeouts below one second are raised, so 500 becomes 1000, while 4000 is left as it
			// is.
			if(timeout < 1000){
				timeout = 1000;
			}
			try {
				switch(interfaceType) {
					case 0://ethnet
						if(this.connection != null){
							ret = this.connection.openTcp(id, port, timeout);
						}
						break;
					case 1:
						if(this.connection != null){
							ret = this.connection.openBluetooth(id, false, timeout);
						}
						break;
					case 2:
						if(this.connection != null){
							ret = this.connection.openBluetooth(id, true, timeout);
						}
						break;
					case 3://USB
						if(this.connection != null){
							ret = this.connection.openUsb(this.context, null);
						}
						break;
					default:
						ret = 1101;//ぱらめーたエラー
						break;
				}
			}catch (PrinterException ex){
				// Two PrinterException codes get their own results and all others become 1003. The
				// connection's detail text is kept for getLastError, with a nonzero detail code
				// added in parentheses, such as "text(5)".
				if(ex.getErrorCode() == 60001) {
					ret = 1004;
				}
				else if(ex.getErrorCode() == 60003) {
					ret = 1005;
				}
				else {
					ret = 1003;
				}
				String str[] = new String[1];
				int retP = connection.getLastErrorDetail(str);
				if(retP != 0){
					str[0] += "(" + retP + ")";
				}
				lastError = str[0];
			}
			// Closes the half-opened connection and clears the field, so the next connectLib is
			// not refused with 1001.
			if (ret != 0){//失敗
				if(this.connection!=null){
					this.connection.close();
				}
				this.connection = null;
				return ret;
			}
		}catch (Exception ex){
			android.util.Log.e("CSJLabelLib", ex.toString());
			ret = 1104;
			lastError = ex.toString();
		}
		return ret;
	}



	/**
	 * Chooses a timeout by interface: 4000 ms for type 0 and 8000 ms for the others, including
	 * unknown types, which the next overload then rejects with 1101.
	 */
	protected int connectLib(int interfaceType, String id, int port) {
		int timeout = 8000;
		switch(interfaceType)
		{
			case 0://ethnet
				timeout = 4000;
				break;
			case 1:
				timeout= 8000;
				break;
			case 2:
				timeout = 8000;
				break;
			case 3:
				timeout = 8000;
				break;
		}
		return connectLib(interfaceType,  id,  port,  timeout);
	}
	
	/**
	 * Uses port 9100 and goes on through the timeout-choosing overload.
	 */
	protected int connectLib(int interfaceType, String id) {
		int port = 9100;
		return connectLib(interfaceType,  id,  port);
	}
	

	/**
	 * Opens USB on the given device and accepts only type 3; unlike the TCP and Bluetooth path, no
	 * timeout is involved.
	 */
	protected int connectLib(int interfaceType, UsbDevice usbDevice) {	//USB接続を行う場合は setContext() を実行していること。
		int ret;
		lastError = "";
		try {
			if(this.connection != null)
			{//接続済
				return 1001;
			}
			ret = 0;
			this.connection = new PrinterConnection();

			try {
				switch(interfaceType) {
					case 3://USB
						if(this.connection != null){
							ret = this.connection.openUsb(this.context, usbDevice);
						}
						break;
					default:
						ret = 1101;//ぱらめーたエラー
						break;
				}
			}catch (PrinterException ex){
				if(ex.getErrorCode() == 60001) {
					ret = 1004;
				}
				else if(ex.getErrorCode() == 60003) {
					ret = 1005;
				}
				else {
					ret = 1003;
				}
				String str[] = new String[1];
				int retP = connection.getLastErrorDetail(str);
				if(retP != 0){
					str[0] += "(" + retP + ")";
				}
				lastError = str[0];
			}
			if (ret != 0){//失敗
				if(this.connection!=null){
					this.connection.close();
				}
				this.connection = null;
				return ret;
			}
		}catch (Exception ex){
			android.util.Log.e("CSJLabelLib", ex.toString());
			ret = 1104;
			lastError = ex.toString();
		}
		return ret;
	}

	 
 	public int getFeedSpeed() {
		return settings.getFeedSpeed();
	}

	public int getPrintSpeed() {
		return settings.getPrintSpeed();
	}

	public int getSlewSpeed() {
		return settings.getSlewSpeed();
	}

	public int getBackupSpeed() {
		return settings.getBackupSpeed();
	}

	public int getFormatAttribute() {
		return settings.getFormatAttribute();
	}

	public int getMeasurementUnit() {
		return settings.getMeasurementUnit();
	}

	public int getVerticalMagnification() {
		return settings.getVerticalMagnification();
	}

	public int getHorizontalMagnification() {
		return settings.getHorizontalMagnification();
	}

	public int getPrintDarkness() {
		return settings.getPrintDarkness();
	}

	public int getDoubleHeat() {
		return settings.getDoubleHeat();
	}

	public int getVerticalOffset() {
		return settings.getVerticalOffset();
	}

	public int getHorizontalOffset() {
		return settings.getHorizontalOffset();
	}

	public int getMediaHandling() {
		return settings.getMediaHandling();
	}

	public int getStartOffset() {
		return settings.getStartOffset();
	}

	public int getStopOffset() {
		return settings.getStopOffset();
	}

	public int getLabelSensor() {
		return settings.getLabelSensor();
	}

	public int getPrintMethod() {
		return settings.getPrintMethod();
	}

	public int getSensorLocation() {
		return settings.getSensorLocation();
	}

	public int getContinuousMediaLength() {
		return settings.getContinuousMediaLength();
	}

	/**
	 * These status getters return what the last successful printerCheck stored, not a fresh
	 * reading from the printer.
	 */
	public int getBatchProcessing() {
		return settings.getBatchProcessing();
	}
	
	public int getCommandInterpreterInAction() {
		return settings.getCommandInterpreterInAction();
	}

	public int getPaperError() {
		return settings.getPaperError();
	}

	public int getRibbonEnd() {
		return settings.getRibbonEnd();
	}

	public int getPrinting() {
		return settings.getPrinting();
	}

	public int getPause() {
		return settings.getPause();
	}

	public int getWaitingForPeeling() {
		return settings.getWaitingForPeeling();
	}

	/**
	 * Each setter returns whatever LabelSettings returns; print reads the stored values when it
	 * builds a label.
	 */
	public int setFeedSpeed(int nFeedSpeed) {
		return settings.setFeedSpeed(nFeedSpeed);
	}

	public int setPrintSpeed(int nPrintSpeed) {
		return settings.setPrintSpeed(nPrintSpeed);
	}

	public int setSlewSpeed(int nSlewSpeed) {
		return settings.setSlewSpeed(nSlewSpeed);
	}

	public int setBackupSpeed(int nBackupSpeed) {
		return settings.setBackupSpeed(nBackupSpeed);
	}

	public int setFormatAttribute(int nFormatAttribute) {
		return settings.setFormatAttribute(nFormatAttribute);
	}

	public int setMeasurementUnit(int nMeasurementUnit) {
		return settings.setMeasurementUnit(nMeasurementUnit);
	}

	public int setVerticalMagnification(int nVerticalMagnification) {
		return settings.setVerticalMagnification(nVerticalMagnification);
	}

	public int setHorizontalMagnification(int nHorizontalMagnification) {
		return settings.setHorizontalMagnification(nHorizontalMagnification);
	}

	public int setPrintDarkness(int nPrintDarkness) {
		return settings.setPrintDarkness(nPrintDarkness);
	}

	public int setDoubleHeat(int nDoubleHeat) {
		return settings.setDoubleHeat(nDoubleHeat);
	}

	public int setVerticalOffset(int nVerticalOffset) {
		return settings.setVerticalOffset(nVerticalOffset);
	}

	public int setHorizontalOffset(int nHorizontalOffset) {
		return settings.setHorizontalOffset(nHorizontalOffset);
	}

	public int setMediaHandling(int nMediaHandling) {
		return settings.setMediaHandling(nMediaHandling);
	}

	public int setStartOffset(int nStartOffset) {
		return settings.setStartOffset(nStartOffset);
	}

	public int setStopOffset(int nStopOffset) {
		return settings.setStopOffset(nStopOffset);
	}

	public int setLabelSensor(int nLabelSensor) {
		return settings.setLabelSensor(nLabelSensor);
	}

	public int setPrintMethod(int nPrintMethod) {
		return settings.setPrintMethod(nPrintMethod);
	}

	public int setSensorLocation(int nSensorLocation) {
		return settings.setSensorLocation(nSensorLocation);
	}

	public int setContinuousMediaLength(int nContinuousMediaLength) {
		return settings.setContinuousMediaLength(nContinuousMediaLength);
	}
	
	/**
	 * Runs the search, copies its error into errCode when one is given, and returns an empty array
	 * on any nonzero error. For type 0 the result's address becomes macAddress next to ipAddress;
	 * for other types it becomes bdAddress together with deviceName. Any exception yields 1104 and
	 * an empty array.
	 */
	public CitizenPrinterInfo[] searchCitizenPrinter(int interfaceType, int timeout, int[] errCode) {
		int err[] = new int[1];
		try{
			PrinterSearcher sp = new PrinterSearcher(); 
			sp.setContext(context);
			sp.search(interfaceType, timeout, err);	//とりあえずリストを取得
			if(errCode != null)
			{
				errCode[0] =  err[0];
			}
			if(err[0] != 0) {
				return new CitizenPrinterInfo[] {};
			}

			// Results are fetched statically from PrinterSearcher, so they are the ones from the
			// search just above.
			SearchResult[] os = PrinterSearcher.getResults();	// 情報の取得
			CitizenPrinterInfo[] info = new CitizenPrinterInfo[os.length];
			for(int i=0; i < info.length; i++) {
				info[i] = new CitizenPrinterInfo();
				if(interfaceType == 0) {
					info[i].ipAddress = os[i].ipAddress;
					info[i].macAddress = os[i].address;
					info[i].bdAddress = "";
					info[i].deviceName = "";
				}
				else {
					info[i].ipAddress = "";
					info[i].macAddress = "";
					info[i].bdAddress = os[i].address;
					info[i].deviceName = os[i].deviceName;
				}
			}
			return info;
		}catch (Exception ex){
			if(errCode != null){
				errCode[0] = 1104;
			}
			return new CitizenPrinterInfo[] {};
		}
	}
	
	/**
	 * With an errCode array, the search that reports errors is used; without one, searchSimple
	 * runs and errors are not reported.
	 */
	public String[] searchLabelPrinter(int interfaceTypoe, int timeout, int[] errCode) {
		try{
			PrinterSearcher sp = new PrinterSearcher(); 
			sp.setContext(context);
			if(errCode != null)
			{
				return sp.search(interfaceTypoe, timeout, errCode);
			}
			else
			{
				return sp.searchSimple(interfaceTypoe, timeout);
			}
		}catch (Exception ex){
			if(errCode != null){
				errCode[0] = 1104;
			}
			return new String[] {};
		}
	}

	/**
	 * A null context is rejected with 1101 and leaves the earlier context in place.
	 */
	public int setContext(Context context) {
		if(context == null){
			return 1101;
		}
		this.context = context;
		return 0;
	}

	public int storeNVBitmap(String filePath,
							 String deviceFont,
							 int bitsPerPixel,
							 int threashouldValue,
							 int compress) {
		NVBitmapCommand nv= new NVBitmapCommand();
		int ret;
		ret = nv.build(filePath, deviceFont, bitsPerPixel, threashouldValue, compress);
		// A failed bitmap build returns its own code before the connection is checked, so 1002 can
		// only come after a successful build.
		if(ret != 0){
			return ret;
		}
		byte[] msg = nv.getBytes();
		try{
			if (this.connection != null){
				ret = this.connection.send(msg);
				if (ret != 1002) logger.write(msg);
				return ret;
			}
			return 1002;
		}catch (PrinterException ex){
			ret = toErrorCode(ex.getErrorClass(), ex.getErrorCode());
		}catch (Exception ex){
			return 1104;
		}
		return ret;
	}

    //buffer引数のbyte配列をそのままプリンターに送信する
	public int sendData(byte[] buffer) {
		int ret;
		try{
			// The caller's array is sent unchanged, logged unless the result is 1002, and
			// exceptions are mapped as in print.
			if (this.connection != null){
				ret = this.connection.send(buffer);
				if (ret != 1002) logger.write(buffer);
				return ret;
			}
			return 1002;
		}catch (PrinterException ex){
			ret = toErrorCode(ex.getErrorClass(), ex.getErrorCode());
		}catch (Exception ex){
			return 1104;
		}
		return ret;
	}

    public int printerCheck() {
		int ret;
		if (this.connection != null){
			// The settings flags are updated only when checkStatus returns 0; otherwise they keep
			// their earlier values.
			ret = this.connection.checkStatus();;
			if(ret == 0) {
				int st = connection.getStatus();

				// Bits 0x80 through 0x02 of the status byte each become a 0/1 flag, and bit 0x01
				// is not read. Example: st = 0x48 sets PaperError and Printing to 1 and the other
				// five to 0.
				settings.setCommandInterpreterInAction((st & 0x80) != 0 ? 1:0);
				settings.setPaperError((st & 0x40) != 0 ? 1:0);
				settings.setRibbonEnd((st & 0x20) != 0 ? 1:0);
				settings.setBatchProcessing((st & 0x10) != 0 ? 1:0);
				settings.setPrinting((st & 0x08) != 0 ? 1:0);
				settings.setPause((st & 0x04) != 0 ? 1:0);
				settings.setWaitingForPeeling((st & 0x02) != 0 ? 1:0);
			}
		}
		else {
			ret =  1002;
		}
		return ret;
	}

	/**
	 * Builds one message in a fixed order: open script, design contents, print settings, the
	 * second design block, variable field settings when present, quantity and end, then optional
	 * settings. Errors found while building return 1101 and send nothing.
	 */
	public int print(LabelDesign design, int printNum) {
        byte[] optionalsettings;
        byte[] openSscript = null;
        byte[] contents = null;
        byte[] printSettings = null;
        byte[] setVarFieldase = null;
        byte[] endOfPrint = null;
		byte[] msg;
		ByteArrayBuilder de = new ByteArrayBuilder();
		if(design == null) {
			return 1101;
		}
		openSscript = settings.getOpenScript();
		int no = 1001;
		contents = (byte[]) design.sysio(no, null);
		printSettings = settings.getPrintSettings();
		no = 1002;
		// The second design block must not be empty; an empty one stops printing with 1101.
		byte[] wk= (byte[]) design.sysio(no, null);
		if(wk.length == 0){
			return 1101;
		}
		else{
			setVarFieldase = settings.getVarFieldSettings();
		}
		ByteArrayBuilder wb = new ByteArrayBuilder();
		// A quantity outside 1 to 9999, such as 0 or 10000, leaves endOfPrint empty, which gives
		// 1101 below. Example: 25 becomes "Q0025" CR "E" CR.
		if(printNum > 0 && printNum <= 9999){	//印字可能  1～9999 のレンジ
			// quantity (Qnnnn), then the end of the label format (E), each closed by CR
			wb.append(("Q" + String.format("%04d", printNum)).getBytes(Charset.forName("US-ASCII")));
			wb.append(new byte[]{0x0D, 'E', 0x0D});
		}
		endOfPrint = wb.toByteArray();
		if(endOfPrint.length == 0){
			return 1101;
		}
		de.append(openSscript);
		de.append(contents);
		de.append(printSettings);
		de.append(wk);
		// Variable field settings are added only when they have content, so an empty result adds
		// nothing.
		if(setVarFieldase.length > 0){
			de.append(setVarFieldase);
		}
		de.append(endOfPrint);
		de.append(new byte[]{});

        // Optional settings come after the end-of-format bytes, so the printer receives them once
        // the label format is complete.
        optionalsettings = settings.getOptionalSettings();
        if(optionalsettings.length > 0) {
            de.append(optionalsettings);
        }

		msg = de.toByteArray();
		int ret;
		try{
			if (this.connection != null){
				ret = this.connection.send(msg);
				if (ret != 1002) logger.write(msg);
				return ret;
			}
			return 1002;
		}catch (PrinterException ex){
			ret = toErrorCode(ex.getErrorClass(), ex.getErrorCode());
		}
		catch (Exception ex){
			return 1104;
		}
		return ret;
	}
	
}
