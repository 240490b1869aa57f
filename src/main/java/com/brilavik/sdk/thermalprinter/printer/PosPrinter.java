/*
 * Builds the byte commands for an ESC/POS-style receipt printer and parses its replies.
 * initializePrinter sends a fixed sequence and waits for an acknowledgement and a
 * function-settings report, and that report sets the maximum print span used by
 * checkImageFileSize. getPrinterCommand maps public command IDs to builders that copy a constant
 * header and patch parameter bytes into it. The two analyzeReceiveData overloads keep calling
 * mPortManager.receive and pass each chunk to checkPrinterResponse, which rebuilds the reply
 * across chunks in the shared mReceiveData/mReceiveOffset buffer. That buffer must be sized by
 * analyzeReceiveData before any chunk is parsed.
 */
package com.brilavik.sdk.thermalprinter.printer;

import com.brilavik.sdk.thermalprinter.PrinterException;
import com.brilavik.sdk.thermalprinter.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

public class PosPrinter extends PrinterBase {
	/**
	 * Internal reply-parsing IDs sit above the public IDs (1 to 400) handled in getPrinterCommand,
	 * so the switches in analyzeReceiveData and checkPrinterResponse never confuse the two.
	 */
	private static final int COMMAND_INITIALIZE_PRINTER = 1000;
	private static final int COMMAND_PRINTER_RESET = 1001;
	private static final int COMMAND_FUNCTION_SET_RESPONSE = 1002;

	private static final int REGISTER_STYLE_SHEET_MIN_NUM		= 1;
	private static final int REGISTER_STYLE_SHEET_MAX_NUM		= 4;
	private static final int REGISTER_STYLE_SHEET_MAX_STYLE		= 64;
	/**
	 * Absolute pixel limits used by checkImageFileSize, separate from the paper-dependent
	 * mMaxPrintSpan test.
	 */
	private static final int PRINT_RASTER_BIT_IMAGE_MAX_WIDTH	= 2400;
	private static final int PRINT_RASTER_BIT_IMAGE_MAX_HEIGHT	= 2400;
	/**
	 * Inclusive range that checkLogoId applies to both logo key IDs.
	 */
	private static final int REGISTER_STAMP_MIN_NUM				= 32;
	private static final int REGISTER_STAMP_MAX_NUM				= 126;
	private static final int REGISTER_STAMP_MAX_WIDTH			= 2400;
	private static final int REGISTER_STAMP_MAX_HEIGHT			= 2304;
	
	private static final byte[] INITIALIZE_PRINTER =
		{0x1B, 0x40};	// "<ESC>@"
	private static final byte[] SELECT_IMAGE_LSB_MSB =
		{0x12, 0x3D};	// "<DC2>="
	private static final byte[] IMAGE_MSB =
		{0x01};		// MSB first
	private static final byte[] IMAGE_LSB =
		{0x00};		// LSB first
	private static final byte[] AUTO_STATUS_RESPONSE =
		{0x1D, 0x61};	// "<GS>a"
	private static final byte[] AUTO_STATUS_RESPONSE_ON =
		{(byte) 0xFF};			// Auto status response ON
	private static final byte[] FUNCTION_SET_RESPONCE =
		{0x12, 0x6C, 0x00};	// "<DC2>l<NUL>"
	private static final byte[] SELECT_INTERNATIONAL_CHARACTER =
		{0x1B, 0x52};	// "<ESC>R"
	private static final byte[] SELECT_CHARA_CODE_TABLE	=
		{0x1B, 0x74};	// "<ESC>t"
	private static final byte[] SELECT_KANJI_CODE_SYSTEM	=
		{0x1C, 0x43};	// "<FS>C"
	private static final byte[] KANJI_CODE_SYSTEM_JIS =
		{0x00};	// JIS
	private static final byte[] KANJI_CODE_SYSTEM_SJIS =
		{0x01};		// Shift JIS
	private static final byte[] CANCEL_KANJI_MODE =
		{0x1C, 0x2E};	// "<FS>."
	private static final byte[] PRINT_RASTER_BIT_IMAGE =
		{0x1D, 0x76, 0x30, 0x00};	// "<GS>v0<m>"
	private static final byte[] START_TAG_PROCESSING =
		{0x1D, 0x7B, 0x30};	// "<GS>{<m>"
	/**
	 * Template only: getCommandRegisterStamp copies it and overwrites indices 3 to 6 (data size),
	 * 10 and 11 (IDs), and 13 to 16 (dimensions), leaving the other bytes as written here.
	 */
	private static final byte[] REGISTER_STAMP =
		{0x1D, 0x38, 0x4C, 0x00, 0x00,
		0x00, 0x00, 0x30, 0x43, 0x30,
		0x00, 0x00, 0x01, 0x00, 0x00,
		0x00, 0x00, 0x31};	// "<GS>8LpL<pH><m><a><fn><p1><p2><xLxL><xLxH><yLyL><yLyH><c>d1...dk"
	/**
	 * Template copied by getCommandUnregisterStamp, which overwrites the last two bytes (indices 7
	 * and 8) with the two IDs.
	 */
	private static final byte[] UNREGISTER_STAMP =
		{0x1D, 0x28, 0x4C, 0x04,
		0x00, 0x30, 0x42, 0x00, 0x00};	// "<GS>(L<pL><pH><m><fn><a>"
	private static final byte[] REGISTER_STYLE_SHEET =
		{0x1D, 0x7B, 0x31};	// "<GS>{<m><number><styleNumber>"
	private static final byte[] UNREGISTER_STYLE_SHEET =
		{0x1D, 0x7B, 0x32};	// "<GS>{<m><number><styleNumber>"
	private static final byte[] EXECUTION_RESPONSE_REQUEST =
		{0x12, 0x71};	// "<DC2>q<n>"
	private static final byte[] USER_AREA_REMAINING_CAPACITY_RESPONSE =
		{0x12, 0x2A, 0x32};	// "<DC2>*2"
	private static final byte[] ARRANGE_USER_AREA_REMAINING_CAPACITY_RESPONSE =
		{0x12, 0x2A, 0x36};	// "<DC2>*6"
	private static final byte[] NV_GRAPHICS_MEMORY_REMAINING_CAPACITY =
		{0x1D, 0x28, 0x4C, 0x02, 0x00,
		0x30, 0x03};	// "<GS>(L<pL><pH><m><dataType>"
	private static final byte[] NV_GRAPHICS_MEMORY_KEY_CODE =
		{0x1D, 0x28, 0x4C, 0x04, 0x00,
		0x30, 0x40, 0x4B, 0x43};// "<GS>(L<pL><pH><m><subCommand>"

	/**
	 * Dot widths chosen by analyzePrintSpan from the paper-size bits of the function-settings
	 * report.
	 */
	private static final int MAX_PRINT_SPAN_360 = 360;
	private static final int MAX_PRINT_SPAN_432 = 432;
	private static final int MAX_PRINT_SPAN_512 = 512;
	private static final int MAX_PRINT_SPAN_576 = 576;
	
	/**
	 * Keeps bits 3 and 4, so the masked value can only be 0x00, 0x08, 0x10 or 0x18, the four cases
	 * of analyzePrintSpan.
	 */
	private static final byte MS_MUSK_PAPER_SIZE = 0x18;
	
	private static final int MS_NUM_PAPER_SIZE = 3;
	
	/**
	 * Zero until analyzePrintSpan runs. While it is zero, checkImageFileSize rejects any image
	 * whose width and height are both positive.
	 */
	private int mMaxPrintSpan;

	/**
	 * コンストラクタ
	 */
	public PosPrinter(int printerModel, int printerSide, int printableArea,
			int cutterModel) {
		// All four model parameters are stored by the base class; this class keeps no extra
		// constructor state.
		super(printerModel, printerSide, printableArea,
				cutterModel);
	}

	/**
	 * プリンター初期化
	 * @throws PrinterException 実行失敗
	 */
	@Override
	public void initializePrinter() throws PrinterException {
		// Sized 40 because the function-settings parse writes response[0] through response[39].
		int[] responseInt = new int[40];

		// 受信バッファ削除
		deleteReceiveData();

		// 初期化コマンド送信
		mPortManager.send(INITIALIZE_PRINTER, mSendTimeout);

		// 完了応答
		analyzeReceiveData(responseInt, COMMAND_INITIALIZE_PRINTER);

		// ファンクション設定取得コマンド送信
		mPortManager.send(FUNCTION_SET_RESPONCE, mSendTimeout);

		// ファンクション設定取得応答解析
		analyzeReceiveData(responseInt, COMMAND_FUNCTION_SET_RESPONSE);

		// Fourth decoded settings byte. Entries were stored through a byte cast, so values of 0x80
		// or more arrive negative, and the mask on the next line still yields 0 to 0x18.
		int functionSetResponce = responseInt[3];

		// Must follow the settings reply: checkImageFileSize depends on the span set here.
		analyzePrintSpan((byte)(functionSetResponce & MS_MUSK_PAPER_SIZE));

		// "SELECT IMAGE LSB/MSB"の設定
		mPortManager.send(SELECT_IMAGE_LSB_MSB, mSendTimeout);
		// "SELECT_IMAGE"を"IMAGE_MSB"(MSBファースト)に
		mPortManager.send(IMAGE_MSB, mSendTimeout);
	
		// 自動ステータス応答設定
		// AUTOSTATUS_REPONSE
		mPortManager.send(AUTO_STATUS_RESPONSE, mSendTimeout);
		// AUTO STATUS RESPONSE ON
		mPortManager.send(AUTO_STATUS_RESPONSE_ON, mSendTimeout);

		// 国際文字セット設定コマンド送信
		mPortManager.send(getCommandInternationalCharacter(),
				mSendTimeout);

		// 文字コードページ設定コマンド送信
		mPortManager.send(getCommandCharacterCode(), mSendTimeout);

		// 漢字コード体系設定コマンド送信
		mPortManager.send(getCommandKanjiCodeSystem(), mSendTimeout);

		// 漢字モード解除コマンド送信
		mPortManager.send(CANCEL_KANJI_MODE, mSendTimeout);
	}

	/**
	 * テキストデータをバイナリデータに変換
	 * @param textData テキストデータ
	 * @return バイナリデータ
	 * @throws PrinterException 実行失敗
	 */
	@Override
	public byte[] getTextBinaryData(String textData) throws PrinterException {

		// Maps mCodePage to a Java charset name. An empty name means no mapping, for example code
		// page 2, and is reported with the same -111 error as an unsupported charset.
		String charsetName = convertCharsetName(mCodePage);
		if ("".equals(charsetName)) {
			throw new PrinterException(
					-111,
					"Failed to encode text data.");
		}
		
		try {
			// Encodes with the JVM charset of that name. UnsupportedEncodingException arises only
			// if the JVM lacks that charset.
			return textData.getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(
					-111,
					"Failed to encode text data.");
		}
	}

	/**
	 * プリンター制御コマンドバイナリデータ取得
	 * @param commandId プリンター制御コマンドID
	 * @param intValue1 int型の値1
	 * @param intValue2 int型の値2
	 * @param intValue3 int型の値3
	 * @param intValue4 int型の値4
	 * @return プリンター制御コマンドバイナリデータ
	 */
	@Override
	public byte[] getPrinterCommand(int commandId, int intValue1,
					int intValue2, int intValue3, int intValue4) {
		byte[] command;
		
		// Each case either builds a fresh array or returns a shared static constant. Cases 300, 3,
		// 4, 5 and 6 hand out the static array itself, so callers must not write into the result.
		switch (commandId) {
		// 自動ステータス応答
		case 1:
			command = getCommandAutoStatusResponse();
			break;

		// 文字コードページ
		case 101:
			command = getCommandCharacterCode();
			break;

		// ラスタービットイメージ印刷
		case 200:
			// 引数：幅、高さ
			command = getCommandPrintRasterBitImage(intValue1, intValue2);
			break;

		// 漢字コード体系
		case 102:
			command = getCommandKanjiCodeSystem(intValue1);
			break;

		// タグプロセッシング
		case 300:
			command = getCommandTagProcessing();
			break;

		// 国際文字セット
		case 100:
			command = getCommandInternationalCharacter();
			break;

		// ロゴ登録
		case 10:
			// 引数：登録画像の固有認識番号、キーコード、幅、高さ
			command = getCommandRegisterStamp(intValue1, intValue2, intValue3,
					intValue4);
			break;
			
		// ロゴ登録解除
		case 11:
			// 引数：登録画像の固有認識番号、キーコード
			command = getCommandUnregisterStamp(intValue1, intValue2);
			break;

		// スタイルシート登録
		case 20:
			// 引数：スタイルシート番号、スタイル
			command = getCommandRegisterStyleSheet(intValue1, intValue2);
			break;

		// スタイルシート登録解除
		case 21:
			// 引数：スタイルシート番号
			command = getCommandUnregisterStyleSheet(intValue1);
			break;

		// 実行応答要求
		case 2:
			// 引数：イベント種類
			command = getCommandExecutionResponseRequest(intValue1);
			break;
			
		// ユーザー領域残容量応答
		case 3:
			command = getCommandUserAreaRemainingCapacityResponse();
			break;
			
		// ユーザー領域整理後残容量応答
		case 4:
			command = getCommandArrangeUserAreaRemainingCapacityResponse();
			break;
		
		// NVグラフィックスメモリ残容量要求
		case 5:
			command = getCommandNvGraphicsMemoryRemainingCapacity();
			break;

		// NVグラフィックスメモリキーコード要求
		case 6:
			command = getCommandNvGraphicsMemoryKeyCode();
			break;
		// "SELECT IMAGE LSB/MSB"
		case 400:
			command = getCommandSelectImageMsb();
			break;
		default:
			// An unknown commandId yields an empty array rather than an exception.
			command = new byte[0];
			break;
		}		
		return command;
	}

	//
	// 
	// 以下各コマンド生成
	// 
	// 

	/**
	 * プリンター自動ステータス応答設定コマンドバイナリデータ取得
	 * @return プリンター自動ステータス応答設定コマンドバイナリデータ
	 */
	private byte[] getCommandAutoStatusResponse() {
		// Concatenates the two constants into a 3-byte command equal to what initializePrinter
		// sends in two pieces.
		byte[] arrayCommand =
			new byte[AUTO_STATUS_RESPONSE.length + AUTO_STATUS_RESPONSE_ON.length];
		int offset = 0;
		System.arraycopy(
				AUTO_STATUS_RESPONSE, 0,
				arrayCommand, offset,
				AUTO_STATUS_RESPONSE.length);
		offset += AUTO_STATUS_RESPONSE.length;
		
		System.arraycopy(
				AUTO_STATUS_RESPONSE_ON, 0,
				arrayCommand, offset,
				AUTO_STATUS_RESPONSE_ON.length);

		return arrayCommand;
	}

	/**
	 * 国際文字セット設定コマンドバイナリデータ取得
	 * @return 国際文字セット設定コマンドバイナリデータ
	 */
	private byte[] getCommandInternationalCharacter() {
		byte[] arrayCommand =
			new byte[SELECT_INTERNATIONAL_CHARACTER.length + 1];
		System.arraycopy(
				SELECT_INTERNATIONAL_CHARACTER, 0,
				arrayCommand, 0,
				SELECT_INTERNATIONAL_CHARACTER.length);
		// Only the low 8 bits of mInternationalCharacter are sent. For example, 0x10A becomes
		// 0x0A.
		arrayCommand[SELECT_INTERNATIONAL_CHARACTER.length]
		                                         = (byte)(mInternationalCharacter & 0xff);

		return arrayCommand;
	}

	/**
	 * 文字コード設定コマンドバイナリデータ取得
	 * @return 文字コード設定コマンドバイナリデータ
	 */
	private byte[] getCommandCharacterCode() {
		byte[] arrayCommand = new byte[SELECT_CHARA_CODE_TABLE.length + 1];
		System.arraycopy(
				SELECT_CHARA_CODE_TABLE, 0,
				arrayCommand, 0,
				SELECT_CHARA_CODE_TABLE.length);
		// Low 8 bits of mCodePage become the code table argument; the same value selects the Java
		// charset in convertCharsetName.
		arrayCommand[SELECT_CHARA_CODE_TABLE.length] = (byte) (mCodePage & 0xff);

		return arrayCommand;
	}

	/**
	 * 漢字コード体系設定コマンドバイナリデータ取得
	 * @return 漢字コード体系設定コマンドバイナリデータ
	 */
	private byte[] getCommandKanjiCodeSystem() {
		return getCommandKanjiCodeSystem(0);
	}

	/**
	 * 漢字コード体系設定コマンドバイナリデータ取得
	 * @param kanjiPart 漢字パート
	 * @return 漢字コード体系設定コマンドバイナリデータ
	 */
	private byte[] getCommandKanjiCodeSystem(int kanjiPart) {
		byte[] arrayCommand =
			new byte[SELECT_KANJI_CODE_SYSTEM.length +
			         KANJI_CODE_SYSTEM_SJIS.length];
		int offset = 0;
		System.arraycopy(
				SELECT_KANJI_CODE_SYSTEM, 0,
				arrayCommand, offset,
				SELECT_KANJI_CODE_SYSTEM.length);
		offset += SELECT_KANJI_CODE_SYSTEM.length;

		// kanjiPart 1 forces JIS. Any other value follows the code page: SJIS only for code page
		// 1, which convertCharsetName maps to "SJIS", and JIS for everything else.
		if(kanjiPart == 1){
			System.arraycopy(
					KANJI_CODE_SYSTEM_JIS, 0,
					arrayCommand, offset,
					KANJI_CODE_SYSTEM_JIS.length);
		} else {
			switch (mCodePage) {
			case 1:
				// SHIFT-JIS
				System.arraycopy(
						KANJI_CODE_SYSTEM_SJIS, 0,
						arrayCommand, offset,
						KANJI_CODE_SYSTEM_SJIS.length);
				break;
			default:
				System.arraycopy(
						KANJI_CODE_SYSTEM_JIS, 0,
						arrayCommand, offset,
						KANJI_CODE_SYSTEM_JIS.length);
				break;
			}
		}
		
		return arrayCommand;
	}

	/**
	 * ラスタービットイメージ印刷コマンドバイナリデータ取得
	 * @param width 印字イメージ幅
	 * @param height 印字イメージ高さ
	 * @return ラスタービットイメージ印刷コマンドバイナリデータ
	 */
	private byte[] getCommandPrintRasterBitImage(int width, int height) {
		byte[] arrayCommand =
			new byte[PRINT_RASTER_BIT_IMAGE.length + 4];
		int offset = 0;
		System.arraycopy(
				PRINT_RASTER_BIT_IMAGE, 0,
				arrayCommand, offset,
				PRINT_RASTER_BIT_IMAGE.length);
		offset += PRINT_RASTER_BIT_IMAGE.length;

		// Width is rounded up to whole bytes of 8 dots. For example, width 577 gives 73 bytes,
		// written as 0x49, 0x00. Height 300 is written as 0x2C, 0x01.
		int widthByte = width / 8;
		if ((width % 8) != 0) {
			widthByte++;
		}
		// 幅 下位バイト
		int widthLower = widthByte % 256;
		// 幅 上位バイト
		int widthUpper = widthByte / 256;
		// Both values go out little-endian, low byte first. Widths of 2048 bytes or more would
		// lose bits in the upper byte, but checkImageFileSize caps width at 2400 dots, which is
		// 300 bytes.
		arrayCommand[offset]     = (byte) (widthLower & 0xff);
		arrayCommand[offset + 1] = (byte) (widthUpper & 0xff);

		// 高さ 下位バイト
		int heightLower = height % 256;
		// 高さ 上位バイト
		int heightUpper = height / 256;
		arrayCommand[offset + 2] = (byte) (heightLower & 0xff);
		arrayCommand[offset + 3] = (byte) (heightUpper & 0xff);
		
		return arrayCommand;
	}

	/**
	 * タグ印刷コマンドバイナリデータ取得
	 * @return タグ印刷コマンドバイナリデータ
	 */
	private byte[] getCommandTagProcessing() {
		// Returns the shared constant, not a copy.
		return START_TAG_PROCESSING;
	}

	/**
	 * スタンプ登録コマンドバイナリデータ取得
	 * @param stampId スタンプ識別ID
	 * @param resourceId リソース識別ID
	 * @param width イメージ幅
	 * @param height イメージ高さ
	 * @return スタンプ登録コマンドバイナリデータ
	 */
	private byte[] getCommandRegisterStamp(int stampId, int resourceId, int width, int height) {
		int length = REGISTER_STAMP.length;
		byte[] arrayCommand = new byte[length];
		int size;
		// The template is copied so the patches below never alter REGISTER_STAMP itself.
		System.arraycopy(REGISTER_STAMP, 0, arrayCommand, 0, length);

		int widthByte = width / 8;
		if ((width % 8) != 0) {
			widthByte++;
		}

		int[] byteSize = new int[4];
		// Image bytes plus 11, written little-endian into indices 3 to 6. For example, width 100
		// gives 13 bytes per row; with height 50 that is 13 * 50 + 11 = 661, written as 0x95,
		// 0x02, 0x00, 0x00.
		size = widthByte * height + 11;
		byteSize[0] = size % 256;
		byteSize[1] = size / 256;
		byteSize[2] = size / 256 / 256;
		byteSize[3] = size / 256 / 256 / 256;
		
		arrayCommand[3] = (byte) (byteSize[0] & 0xff);
		arrayCommand[4] = (byte) (byteSize[1] & 0xff);
		arrayCommand[5] = (byte) (byteSize[2] & 0xff);
		arrayCommand[6] = (byte) (byteSize[3] & 0xff);

		// Index 10 takes the first ID and index 11 the second; only the low byte of each is kept.
		arrayCommand[10] = (byte) (stampId & 0xff);
		arrayCommand[11] = (byte) (resourceId & 0xff);

		// The width is sent in dots after rounding up to a whole byte. In the example above, 100
		// dots becomes 104 (0x68, 0x00) and height 50 becomes 0x32, 0x00.
		int xl = widthByte * 8;
		int xh = xl / 256;
		xl = xl % 256;

		int yh = height / 256;
		int yl = height % 256;

		arrayCommand[13] = (byte) (xl & 0xff);
		arrayCommand[14] = (byte) (xh & 0xff);
		arrayCommand[15] = (byte) (yl & 0xff);
		arrayCommand[16] = (byte) (yh & 0xff);
		
		return arrayCommand;
	}

	/**
	 * スタンプ登録解除コマンドバイナリデータ取得
	 * @param stampId スタンプ識別ID
	 * @param resourceId リソース識別ID
	 * @return スタンプ登録解除コマンドバイナリデータ
	 */
	private byte[] getCommandUnregisterStamp(int stampId, int resourceId) {
		int length = UNREGISTER_STAMP.length;
		byte[] arrayCommand = new byte[length];
		System.arraycopy(UNREGISTER_STAMP, 0, arrayCommand, 0, length);

		// Overwrites the two final template bytes, so the unregistered pair is exactly these low
		// bytes.
		arrayCommand[7] = (byte) (stampId & 0xff);
		arrayCommand[8] = (byte) (resourceId & 0xff);

		return arrayCommand;
	}

	/**
	 * スタイルシート登録コマンドバイナリデータ取得
	 * @param styleSheetId スタイルシート識別ID
	 * @param styleNumber スタイル数
	 * @return スタイルシート登録コマンドバイナリデータ
	 */
	private byte[] getCommandRegisterStyleSheet(int styleSheetId, int styleNumber) {
		int offset = 0;
		byte[] arrayCommand =
			new byte[REGISTER_STYLE_SHEET.length + 2];
		System.arraycopy(
				REGISTER_STYLE_SHEET, 0,
				arrayCommand, 0,
				REGISTER_STYLE_SHEET.length);
		offset += REGISTER_STYLE_SHEET.length;
		
		// Two argument bytes follow the 3-byte header; only the low 8 bits of each value are kept.
		arrayCommand[offset]     = (byte) (styleSheetId & 0xff);
		arrayCommand[offset + 1] = (byte) (styleNumber & 0xff);

		return arrayCommand;
	}

	/**
	 * スタイルシート登録解除コマンドバイナリデータ取得
	 * @param styleSheetId スタイルシート識別ID
	 * @return スタイルシート登録解除コマンドバイナリデータ
	 */
	private byte[] getCommandUnregisterStyleSheet(int styleSheetId) {
		int offset = 0;
		// The array has room for two arguments but only the first is written, so the trailing byte
		// stays zero.
		byte[] arrayCommand =
			new byte[UNREGISTER_STYLE_SHEET.length + 2];
		System.arraycopy(
				UNREGISTER_STYLE_SHEET, 0,
				arrayCommand, 0,
				UNREGISTER_STYLE_SHEET.length);
		offset += UNREGISTER_STYLE_SHEET.length;
		
		arrayCommand[offset] = (byte) (styleSheetId & 0xff);

		return arrayCommand;
	}
	
	/**
	 * Appends the low byte of eventType. Replies are then matched in checkPrinterResponse case 2
	 * by the low nibble of response[0].
	 */
	private byte[] getCommandExecutionResponseRequest(int eventType) {
		byte[] arrayCommand =
			new byte[EXECUTION_RESPONSE_REQUEST.length + 1];
		System.arraycopy(
				EXECUTION_RESPONSE_REQUEST, 0,
				arrayCommand, 0,
				EXECUTION_RESPONSE_REQUEST.length);
		
		arrayCommand[EXECUTION_RESPONSE_REQUEST.length] = (byte) (eventType & 0xff);

		return arrayCommand;
	}
	
	private byte[] getCommandUserAreaRemainingCapacityResponse() {
		return USER_AREA_REMAINING_CAPACITY_RESPONSE;	
	}

	private byte[] getCommandArrangeUserAreaRemainingCapacityResponse() {
		return ARRANGE_USER_AREA_REMAINING_CAPACITY_RESPONSE;	
	}

	private byte[] getCommandNvGraphicsMemoryRemainingCapacity(){
		return NV_GRAPHICS_MEMORY_REMAINING_CAPACITY;
	}
	
	private byte[] getCommandNvGraphicsMemoryKeyCode(){
		return NV_GRAPHICS_MEMORY_KEY_CODE;
	}

	/**
	 * Fixed to MSB-first, the same order initializePrinter selects.
	 */
	private byte[] getCommandSelectImageMsb() {
		return getCommandSelectImageLsbMsb(true);
	}

	/**
	 * "SELECT IMAGE LSB/MSB"設定コマンドバイナリデータ取得
	 * @param order MSB or LSB
	 * @return "SELECT IMAGE LSB/MSB"設定コマンドバイナリデータ
	 */
	private byte[] getCommandSelectImageLsbMsb(Boolean order) {
		// The length uses IMAGE_MSB, which is valid because IMAGE_LSB has the same single-byte
		// length.
		byte[] arrayCommand =
			new byte[SELECT_IMAGE_LSB_MSB.length + IMAGE_MSB.length];
		int offset = 0;
		System.arraycopy(
				SELECT_IMAGE_LSB_MSB, 0,
				arrayCommand, offset,
				SELECT_IMAGE_LSB_MSB.length);
		offset += SELECT_IMAGE_LSB_MSB.length;
		
		// order is a boxed Boolean, so passing null would throw NullPointerException when it is
		// unboxed here.
		System.arraycopy(
				(order ? IMAGE_MSB : IMAGE_LSB), 0,
				arrayCommand, offset,
				(order ? IMAGE_MSB.length : IMAGE_LSB.length));

		return arrayCommand;
	}

	//
	// 
	// 以下プリンター応答解析
	// 
	// 

	@Override
	protected void analyzeReceiveData(int[] response, int commandId) throws PrinterException {
		long baseTime;
		long timeout;
		long nowTime;

		// Only IDs whose replies are rebuilt in mReceiveData get a fresh buffer and a zero offset.
		// IDs 2, 1000 and 1001 read chunks directly and leave the buffer alone.
		switch (commandId) {
		case COMMAND_FUNCTION_SET_RESPONSE:
			mReceiveData = new byte[82];
			mReceiveOffset = 0;
			break;
		// 自動ステータス応答
		case 1:
			mReceiveData = new byte[8];
			mReceiveOffset = 0;
			break;
		// 残容量応答
		case 3:
		case 4:
		case 5:
			mReceiveData = new byte[8];
			mReceiveOffset = 0;
			break;
		default:
			break;
		}

		baseTime = new Date().getTime(); 
		// Absolute deadline in milliseconds; each receive below is given the time still left
		// before it.
		timeout = baseTime + mReceiveTimeout;

		// Leaves only through a successful parse returning true, or through an exception thrown by
		// receive or the parser. A chunk that does not complete the reply just triggers another
		// receive.
		while (true) {
			nowTime = new Date().getTime();
			// 応答チェック
			if (!checkPrinterResponse(
						response,
						mPortManager.receive((int) (timeout - nowTime)),
						commandId)) {
				// リトライ
			} else {
				// 正常完了
				return;
			}
		}
	}
	
	/**
	 * プリンター情報応答解析
	 * @param response プリンター情報
	 * @param receivedData 受信データ
	 * @param commandId プリンター制御コマンドID
	 * @return true:正常解析 false:異常解析
	 */
	private boolean checkPrinterResponse(
			int[] response,
			byte[] receivedData,
			int commandId) throws PrinterException {
		int i;
		byte[] value;
		boolean ret = false;

		// A null or empty chunk counts as not yet complete, so the caller simply receives again.
		if ((receivedData == null) || receivedData.length == 0) {
			return false;
		}

		switch (commandId) {
		// 実行応答要求
		case 2:
			for (i = 0; i < receivedData.length; i++) {
				int recvData = receivedData[i];
				recvData = recvData & 0xFF;
				// 実行結果0x80-0x8F
				if (recvData >= 0x80 && recvData <= 0x8F) {
					// Matches only when the low nibble of the received byte equals the low nibble
					// the caller placed in response[0]. For example, with response[0] = 0x03, a
					// byte 0x83 matches and response[0] becomes 0x83, while 0x85 is ignored.
					if ((response[0] & 0x000F) == (receivedData[i] & 0x000F)) {
						response[0] = recvData;
						ret = true;
					}
				}
			}
			break;
		// 自動ステータス応答
		case 1:		
			for( i = 0; i < receivedData.length; i++ ){
				// A 0xC_ byte starts a new frame and carries the first nibble. 0xD_ bytes carry
				// the other seven, and only after a start byte has been seen.
				if( (receivedData[i] & 0xF0) == 0xC0 ){
					mReceiveOffset = 0;
					mReceiveData[mReceiveOffset++] = (byte) (receivedData[i] & 0x0F);
				}else if( mReceiveOffset > 0 && (receivedData[i] & 0xF0) == 0xD0 ){
					mReceiveData[mReceiveOffset++] = (byte) (receivedData[i] & 0x0F);
					if( mReceiveOffset == 8 ){
						value = new byte[4];
						// Nibbles arrive least significant first. Received nibbles 1,2,3,4,5,6,7,8
						// give value = {0x87, 0x65, 0x43, 0x21}, which readInt turns into
						// 0x87654321.
						value[0] = (byte)((mReceiveData[7] << 4 | mReceiveData[6]) & 0x00FF);
						value[1] = (byte)((mReceiveData[5] << 4 | mReceiveData[4]) & 0x00FF);
						value[2] = (byte)((mReceiveData[3] << 4 | mReceiveData[2]) & 0x00FF);
						value[3] = (byte)((mReceiveData[1] << 4 | mReceiveData[0]) & 0x00FF);

						DataInputStream dis = null;
						try {
							dis = new DataInputStream(new ByteArrayInputStream(value));
							response[0] = dis.readInt();
						} catch (IOException e) {
							response[0] = 0x00;
						} finally {
							if (dis != null) {
								try {
									dis.close();
								} catch (IOException e) {
								}
							}
						}
						
						return true;
					}
				} else if ( (receivedData[i] & 0xF0) == 0x10 ){
					continue;
				} else {
					mReceiveOffset = 0;
				}
			}
			break;
		case COMMAND_INITIALIZE_PRINTER:
			for (i = 0; i < receivedData.length; i++) {
				// Scans the whole chunk for 0xB2. The byte is stored signed, so response[0]
				// becomes -78 rather than 178.
				if ((receivedData[i] & 0xFF) == 0xB2) {
					response[0] = receivedData[i];
					ret = true;
				}
			}
			break;
		case COMMAND_PRINTER_RESET:
			for (i = 0; i < receivedData.length; i++) {
				// Same pattern for the reset acknowledgement 0xB1, which is stored as -79.
				if ((receivedData[i] & 0xFF) == 0xB1) {
					response[0] = receivedData[i];
					ret = true;
				}
			}
			break;
		case COMMAND_FUNCTION_SET_RESPONSE:
			for (i = 0; i < receivedData.length; i++) {
				// 0x0E restarts the frame, 0xE_ and 0xF_ bytes add one nibble each, and 0x00 ends
				// the frame. The 82-byte buffer overflows with ArrayIndexOutOfBoundsException if
				// more than 82 nibbles arrive without a restart.
				if ((receivedData[i] & 0xFF) == 0x0E) {
					mReceiveOffset = 0;
				} else if ((receivedData[i] & 0xFF) == 0x00) {
					// Decodes only when exactly 80 nibbles (40 bytes) were collected. A terminator
					// after any other count is ignored and the offset is kept.
					if (mReceiveOffset == 80) {
						for (i = 0; i < 40; i++) {
							// Byte i combines nibble 2i+1 as the high half with nibble 2i as the
							// low half. For example, nibbles 0x3 then 0xA give 0xA3; the byte cast
							// then stores it as -93.
							response[i] = (byte)(
									(mReceiveData[i * 2 + 1] << 4
											| mReceiveData[i * 2]) & 0x00FF);
						}
						return true;
					}
				} else if (((receivedData[i] & 0xF0) == 0xF0)
						|| ((receivedData[i] & 0xF0) == 0xE0)) {
					mReceiveData[mReceiveOffset++] = (byte) (receivedData[i] & 0x0F);
				} else if ( (receivedData[i] & 0xF0) == 0x10 ){
					continue;
				} else {
					mReceiveOffset = 0;
				}
			}
			// Returning false lets analyzeReceiveData receive again. The partial frame stays in
			// mReceiveData, so a reply split across chunks is still assembled.
			return false;
		// 残容量応答
		case 3:
		case 4:
		case 5:
			for (i = 0; i < receivedData.length; i++) {
				// Same framing as the settings reply, but with an 8-slot buffer and an 8-nibble
				// payload. A ninth nibble before the terminator throws
				// ArrayIndexOutOfBoundsException.
				if ((receivedData[i] & 0xFF) == 0x0E) {
					mReceiveOffset = 0;
				} else if ((receivedData[i] & 0xFF) == 0x00) {
					// Nibbles are combined low-first into a big-endian int, exactly as in the
					// auto-status case; any count other than 8 is ignored at the terminator.
					if (mReceiveOffset == 8) {
						value = new byte[4];
						value[0] = (byte)((mReceiveData[7] << 4 | mReceiveData[6]) & 0x00FF);
						value[1] = (byte)((mReceiveData[5] << 4 | mReceiveData[4]) & 0x00FF);
						value[2] = (byte)((mReceiveData[3] << 4 | mReceiveData[2]) & 0x00FF);
						value[3] = (byte)((mReceiveData[1] << 4 | mReceiveData[0]) & 0x00FF);

						DataInputStream dis = null;
						try {
							dis = new DataInputStream(new ByteArrayInputStream(value));
							response[0] = dis.readInt();
						} catch (IOException e) {
							response[0] = 0x00;
						} finally {
							if (dis != null) {
								try {
									dis.close();
								} catch (IOException e) {
								}
							}
						}
						
						return true;
					} 
				} else if (((receivedData[i] & 0xF0) == 0xF0)
						|| ((receivedData[i] & 0xF0) == 0xE0)) {
					mReceiveData[mReceiveOffset++] = (byte) (receivedData[i] & 0x0F);
				} else if ( (receivedData[i] & 0xF0) == 0x10 ){
					continue;
				} else {
					mReceiveOffset = 0;
				}
			}
			return false;
		default:
			break;
		}
		return ret;
	}

	@Override
	protected void analyzeReceiveData(ArrayList<String> response, int commandId) throws PrinterException {
		long baseTime;
		long timeout;
		long nowTime;

		// NVグラフィックスメモリキーコード要求
		if (commandId == 6) {
			// 128 bytes of printable characters can be collected; the frame restarts on 0x02 and
			// is parsed on 0x00.
			mReceiveData = new byte[128];
			mReceiveOffset = 0;
		}

		baseTime = new Date().getTime(); 
		timeout = baseTime + mReceiveTimeout;

		while (true) {
			nowTime = new Date().getTime();
			// 応答チェック
			if (!checkPrinterResponse(
						response,
						mPortManager.receive((int) (timeout - nowTime)),
						commandId)) {
				// リトライ
			} else {
				// 正常完了
				return;
			}
		}
	}
	
	/**
	 * プリンター情報応答解析
	 * @param response プリンター情報
	 * @param receivedData 受信データ
	 * @param commandId プリンター制御コマンドID
	 * @return true:正常解析 false:異常解析
	 */
	private boolean checkPrinterResponse(
			ArrayList<String> response,
			byte[] receivedData,
			int commandId) throws PrinterException {
		boolean ret = false;

		if ((receivedData == null) || receivedData.length == 0) {
			return false;
		}

		switch (commandId) {
		// NVグラフィックスメモリキーコード要求
		case 6:
			for (int i = 0; i < receivedData.length; i++) {
				// 0x02 resets the offset, so a frame begins with the byte after it.
				if ((receivedData[i] & 0xFF) == 0x02) {
					mReceiveOffset = 0;
				} else if ((receivedData[i] & 0xFF) == 0x00) {
					// 先頭1バイトの後ろに2文字ずつのキーコードが続く
					int end = mReceiveOffset - 1;
					for (int start = 1; start < end; start += 2) {
						// Keys are built with the platform default charset; they are added even
						// when the status byte is not '@'.
						response.add(new String(mReceiveData, start, 2));
					}
					byte[] check = {0x06};
					// A 0x06 byte (ASCII ACK) is sent back after every terminated frame, whether
					// or not it succeeded.
					mPortManager.send(check, 0, check.length, mSendTimeout);
					// Only '@' counts as success; any other status returns false and the caller
					// receives again.
					if ((char)mReceiveData[0] == '@') {
						ret = true;
					}
					break;
				} else if (!((receivedData[i] < 0x20) || (receivedData[i] > 0x7F))) {
					mReceiveData[mReceiveOffset++] = receivedData[i];
				} else if ( (receivedData[i] & 0xF0) == 0x10 ){
					continue;
				} else {
					mReceiveOffset = 0;
				}
			}
			break;
		default:
			break;
		}

		return ret;
	}


	@Override
	protected boolean checkImageFileSize(int commandId, int width, int height) {
		switch (commandId) {
		// ラスタービットイメージ印刷
		case 200:
			// An image fails if either dimension exceeds 2400, or if both exceed mMaxPrintSpan.
			// With a span of 576, 600x500 passes but 600x600 fails.
			if( (width > PRINT_RASTER_BIT_IMAGE_MAX_WIDTH)
					|| (height > PRINT_RASTER_BIT_IMAGE_MAX_HEIGHT)
					|| ((width > mMaxPrintSpan)
							&& (height > mMaxPrintSpan))) {
				// 画像サイズが指定値を超えている
				return false;
			}
			return true;
		// ロゴ登録
		case 10:
			// The stamp test differs only in its height cap (2304) and uses the same
			// both-dimensions span rule.
			if( (width > REGISTER_STAMP_MAX_WIDTH)
					|| (height > REGISTER_STAMP_MAX_HEIGHT)
					 ||  ((width > mMaxPrintSpan) && (height > mMaxPrintSpan))) {

				// 画像サイズが指定値を超えている
				return false;
			}
			return true;
		default:
			// Any command ID other than 200 and 10 is rejected.
			return false;
		}
	}
	
	/**
	 * ロゴ登録
	 * @param logoPath 登録画像へのPath
	 * @param imageMeasure イメージID
	 * @throws PrinterException 実行失敗
	 */
	@Override
	public void registerLogo(String logoPath, int imageMeasure)
			throws PrinterException {
		// Logo registration is not available on this printer class; every call fails with code -1.
		throw new PrinterException(
				-1,
				"The port which cannot be used was specified.");
	}

	/**
	 * ロゴ登録解除
	 * @param imageMeasure イメージID
	 * @throws PrinterException 実行失敗
	 */
	@Override
	public void unregisterLogo(int imageMeasure)
			throws PrinterException {
		throw new PrinterException(
				-1,
				"The port which cannot be used was specified.");
	}

	@Override
	protected int countStyleNum(File file) throws PrinterException {

		int styleCount;

		styleCount = FileUtil.countStyleNum(file);
		// More than REGISTER_STYLE_SHEET_MAX_STYLE styles is an error (-502). A negative count
		// from FileUtil is treated as zero styles.
		if ( styleCount > REGISTER_STYLE_SHEET_MAX_STYLE) {
			throw new PrinterException(
					-502,
					"The number of styles is over 64.");
		} else if (styleCount < 0) {
			styleCount = 0;
		}
		
		return styleCount;
	}

	/**
	 * プリンターリセット
	 * @throws PrinterException 実行失敗
	 */
	@Override
	public void resetPrinter() throws PrinterException {

		int responseInt[] = new int[1];
	
		// 接続チェック
		if (!isConnect()) {
			throw new PrinterException(
					-12,
					"Port closed.");
		}
	
		// 受信バッファ削除
		deleteReceiveData();
	
		// リセットコマンド送信
		mPortManager.reset(mSendTimeout);
		
		// コードページ変更指定
		mChangeCodePage = true;

		// 国際文字セット変更指定
		mChangeInternationalCharacter = true;
		
		// "SELECT IMAGE LSB/MSB"の設定 未送信
		mChangeSelectImageLsbMsb = true;
		
		// 完了応答
		analyzeReceiveData(responseInt, COMMAND_PRINTER_RESET);
	}

	// ファンクション設定応答の用紙幅設定値から最大印字スパンを決定する
	public void analyzePrintSpan(int printSpan) {
		// Public and takes any int. Values other than 0x00, 0x08 and 0x10 fall to 576, including
		// 0x18 and anything unmasked.
		switch (printSpan) {
			case 0x00:
				mMaxPrintSpan = MAX_PRINT_SPAN_360;
				break;
			case 0x08:
				mMaxPrintSpan = MAX_PRINT_SPAN_512;
				break;
			case 0x10:
				mMaxPrintSpan = MAX_PRINT_SPAN_432;
				break;
			case 0x18:
			default:
				mMaxPrintSpan = MAX_PRINT_SPAN_576;
				break;
		}
	}

	/**
	 * 文字コードページからPC側の文字コードに変換する
	 *
	 *  PCの対象外のものは空文字を返す
	 */
	private String convertCharsetName(int codePage) {
		// The return value is empty for unmapped code pages, and getTextBinaryData turns that into
		// error -111.
		String convertedCharset = "";

		switch(codePage) {
		// Latin1
		case 16:
			convertedCharset = "Cp1252";
			break;
		// Latin2(欧州)
		case 45:
			convertedCharset = "Cp1250";
			break;
		// キリル
		case 46:
			convertedCharset = "Cp1251";
			break;
		// ギリシア
		case 47:
			convertedCharset = "Cp1253";
			break;
		// トルコ
		case 48:
			convertedCharset = "Cp1254";
			break;
		// アラビア
		case 37:
			convertedCharset = "Cp864";
			break;
		// シフトJIS
		case 1:
			// Code page 1 is also the only page for which getCommandKanjiCodeSystem selects Shift
			// JIS.
			convertedCharset = "SJIS";
			break;
		default:
			break;
		}
		return convertedCharset;
	}

	/**
	 * ロゴID範囲チェック
	 */
	@Override
	protected boolean checkLogoId(int logoId1, int logoId2) {
		// Both IDs must lie in 32 to 126 inclusive; a single ID out of range fails the pair.
		if ( (logoId1 < REGISTER_STAMP_MIN_NUM) || 
				(logoId1 > REGISTER_STAMP_MAX_NUM) || 
				(logoId2 < REGISTER_STAMP_MIN_NUM) ||
				(logoId2 > REGISTER_STAMP_MAX_NUM) ) {
			return false;
		}
		return true;
	}

	/**
	 * スタイルシートID範囲チェック
	 */
	@Override
	protected boolean checkStyleSheetNum(int StyleSheetNum){
		// Valid style sheet numbers are 1 to 4 inclusive.
		if( (StyleSheetNum < REGISTER_STYLE_SHEET_MIN_NUM) ||
				(StyleSheetNum > REGISTER_STYLE_SHEET_MAX_NUM) ) {
			return false;
		}
		return true;
	}
}
