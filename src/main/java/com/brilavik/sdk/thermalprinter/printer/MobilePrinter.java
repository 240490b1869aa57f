package com.brilavik.sdk.thermalprinter.printer;

import com.brilavik.sdk.thermalprinter.PrinterException;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Prints with a mobile printer.
 * 
 */
public class MobilePrinter extends PrinterBase
{
    // ESC @
    private static final byte[] INITIALIZE_PRINTER = { 0x1b, 0x40 };

    // DC2 = n
    private static final byte[] SELECT_IMAGE_LSB_MSB = { 0x12, 0x3d };
    /**
     * These are the DC2 = parameters. Only MSB is ever selected by the code here.
     */
    private static final byte[] IMAGE_MSB = { 0x01 };
    private static final byte[] IMAGE_LSB = { 0x00 };

    // DC2 'e' n
    private static final byte[] AUTO_STATUS_RESPONSE = { 0x12, 0x65 };
    /**
     * These are the DC2 'e' parameters. They are sent as a separate write right after
     * AUTO_STATUS_RESPONSE.
     */
    private static final byte[] AUTO_STATUS_RESPONSE_ON = { 0x01 };
    private static final byte[] AUTO_STATUS_RESPONSE_OFF = { 0x00 };

    // DC1 @ (0xaa 0x55 0x00 0xff)*4 'D' 'A' 'R'
    private static final byte[] DIP_BATCH_RESPONSE = { 0x11, 0x40, (byte) 0xaa, 0x55, 0x00, (byte) 0xff, (byte) 0xaa, 0x55, 0x00, (byte) 0xff, (byte) 0xaa, 0x55, 0x00, (byte) 0xff, (byte) 0xaa, 0x55, 0x00, (byte) 0xff, 'D', 'A', 'R' };

    // ESC R n
    private static final byte[] SELECT_INTERNATIONAL_CHARACTER = { 0x1b, 0x52 };

    // ESC t n
    private static final byte[] SELECT_CHARA_CODE_TABLE = { 0x1b, 0x74 };
    /**
     * These are the ESC t parameters for the original font package. They are chosen from code page
     * 1, code page 16, or any other value.
     */
    private static final byte[] CHARA_CODE_TABLE_KATAKANA = { 0x01 };
    private static final byte[] CHARA_CODE_TABLE_CODE_PAGE_1252 = { 0x02 };
    private static final byte[] CHARA_CODE_TABLE_IGNORE = { 0x03 };

    // FS C n
    private static final byte[] SELECT_KANJI_CODE_SYSTEM = { 0x1c, 0x43 };
    /**
     * These are the FS C parameters. SJIS is used only when the code page is 1.
     */
    private static final byte[] KANJI_CODE_SYSTEM_JIS = { 0x00 };
    private static final byte[] KANJI_CODE_SYSTEM_SJIS = { 0x01 };

    // FS .
    private static final byte[] CANCEL_KANJI_MODE = { 0x1c, 0x2e };

    // GS v 0 m
    private static final byte[] PRINT_RASTER_BIT_IMAGE = { 0x1d, 0x76, 0x30, 0x00 };

    // DC2 'T' n x yL yH
    private static final byte[] REGISTER_STAMP = { 0x12, 0x54 };

    // DC2 'U' n
    private static final byte[] UNREGISTER_STAMP = { 0x12, 0x55 };

    // DC2 'j' n
    private static final byte[] EXECUTION_RESPONSE_REQUEST = { 0x12, 0x6a };

    // DC2 '*' '2'
    private static final byte[] USER_AREA_REMAINING_CAPACITY_RESPONSE = { 0x12, 0x2a, 0x32 };

    // DC2 'r'
    private static final byte[] EXTERNAL_RAM_REMAINING_CAPACITY_RESPONSE = { 0x12, 0x72 };

    // DC2 '{' n1 n2 n3
    private static final byte[] USER_AREA_DATA_RESISTRATION_CLEARS = { 0x12, 0x7b };

    // Default value of international character when the LANG of OS is Japanese.
    private static final int INTERNATIONAL_CHARACTER_JAPAN_DEFAULT = 0x08;

    // Default value of code page when the LANG of OS is Japanese.
    private static final int CODE_PAGE_JAPAN_DEFAULT = 0x01;

    // Default value of international character when the LANG of OS is not Japanese.
    private static final int INTERNATIONAL_CHARACTER_OTHER_DEFAULT = 0x00;

    // Default value of code page when the LANG of OS is not Japanese.
    private static final int CODE_PAGE_OTHER_DEFAULT = 0x10;

    // The command code of DIP-BATCH command response.
    private static final int COMMAND_DIP_BATCH_RESPONSE = 1000;

    // The index number of the value of CPU ID.
    private static final int DIP_BATCH_RESPONSE_CPU_ID_INDEX = 253;

    // The index number of the value of ROM ID.
    private static final int DIP_BATCH_RESPONSE_ROM_ID_INDEX = 248;

    // ROM ID. (Original font ROM ID)
    private static final int ROM_ID_ORIGINAL_FONTS = 0x00;

    // ROM ID. (Code Page font ROM ID)
    private static final int ROM_ID_CODE_PAGE_FONTS = 0x08;

    // CPU ID. (When CPU ID is not supported.)
    private static final int CPU_ID_UNSUPPORTED = 0xff;

    // The maximum stamp number.
    private static final int REGISTER_STAMP_MAX_NUM = 127;

    // The maximum width of a registerable stamp.
    private static final int REGISTER_STAMP_MAX_WIDTH = 1016;

    // The maximum height of a registerable stamp.
    private static final int REGISTER_STAMP_MAX_HEIGHT = 2047;

    // The maximum size of a registerable stamp.
    private static final int REGISTER_STAMP_MAX_SIZE = 65535;

    // The maximum width of the print image.
    private int mRasterBitImageMaxWidth;

    // The maximum height of the print image.
    private int mRasterBitImageMaxHeight;

    // The maximum print span.
    private int mMaxPrintSpan;

    // CPU ID
    protected int mCpuId = CPU_ID_UNSUPPORTED;

    // ROM ID
    protected int mRomId = CPU_ID_UNSUPPORTED;

    // The minimum CPU ID which supports Code Page fonts and international character set.
    private int mMinimumCodePageCpuId;

    // The default international character.
    private int mDefaultInternationalCharacter;

    // The default code page.
    private int mDefaultCodePage;

    /**
     * Class construction.<br>
     * @param portType port type
     * @param sendTimeout transmission timeout(msec)
     * @param receiveTimeout reception timeout(msec)
     * @param length number of transmission processings per 1 transmission
     */
    public MobilePrinter(int portType, int sendTimeout, int receiveTimeout, int length)
    {
        super(portType, sendTimeout, receiveTimeout, length);

        // In case of language setting is Japanese.
        if (Locale.JAPAN.equals(Locale.getDefault()))
        {
            mDefaultInternationalCharacter = INTERNATIONAL_CHARACTER_JAPAN_DEFAULT;
            mDefaultCodePage = CODE_PAGE_JAPAN_DEFAULT;
        }
        else
        {
            mDefaultInternationalCharacter = INTERNATIONAL_CHARACTER_OTHER_DEFAULT;
            mDefaultCodePage = CODE_PAGE_OTHER_DEFAULT;
        }
    }

    /**
     * Class construction.<br>
     * @param portType port type
     * @param sendTimeout transmission timeout(msec)
     * @param receiveTimeout reception timeout(msec)
     * @param defaultInternationalCharacter default international character
     * @param length number of transmission processings per 1 transmission
     * @param defaultCodePage default code page
     */
    public MobilePrinter(int portType, int sendTimeout, int receiveTimeout, int defaultInternationalCharacter, int length, int defaultCodePage)
    {
        super(portType, sendTimeout, receiveTimeout, length);

        // These are stored as given. initializePrinter uses them only when the current setting
        // fails validation.
        mDefaultInternationalCharacter = defaultInternationalCharacter;
        mDefaultCodePage = defaultCodePage;
    }

    /**
     * (Overridden) Performs printer initialization.<br>
     * <br>
     * Clears the received data.<br>
     * Initializes the printer.<br>
     * Sets Status Automatic Response function(DC2 'e') to off temporarily.<br>
     * Sends DIP BATCH RESPONSE request(DC1 @ ... 'DAR') and gets CPU ID and ROM ID information.<br>
     * Sets Status Automatic Response function(DC2 'e') to on.<br>
     * Sets international character.<br>
     * Sets Code Page.<br>
     * @throws PrinterException In case an error occurs during initialization.
     */
    public void initializePrinter() throws PrinterException
    {
        // Clear previous receiving data when initializing.
        deleteReceiveData();

        // Send ESC @ (0x1b, 0x40) command to printer.
        mPortManager.send(INITIALIZE_PRINTER, mSendTimeout);

        // Send DC2 = 01 command to printer.
        mPortManager.send(SELECT_IMAGE_LSB_MSB, mSendTimeout);
        // This is the parameter byte for the DC2 = sent just above. It selects MSB-first image
        // data, as getCommandSelectImageMsb also does.
        mPortManager.send(IMAGE_MSB, mSendTimeout);

        // Send Status Automatic Response request(DC2 'e') to printer.
        mPortManager.send(AUTO_STATUS_RESPONSE, mSendTimeout);

        // Turn off Status Automatic Response temporarily.
        mPortManager.send(AUTO_STATUS_RESPONSE_OFF, mSendTimeout);

        // Send DIP BATCH RESPONSE request(DC1 @ ... DAR) to printer.
        mPortManager.send(DIP_BATCH_RESPONSE, mSendTimeout);
        // The response is 508 nibbles, which makes 254 bytes, and the CPU ID is the last of them,
        // so the array size is the CPU ID index plus one. The ROM ID index of 248 also falls
        // inside it.
        int[] result = new int[DIP_BATCH_RESPONSE_CPU_ID_INDEX + 1];
        // Automatic status was turned off before this request because any byte with a nonzero high
        // nibble resets the nibble count in checkPrinterResponse. Status bytes arriving now would
        // restart the collection. This call returns only when the full 508 nibbles have been
        // gathered, or when an exception propagates from receiving.
        analyzeReceiveData(result, COMMAND_DIP_BATCH_RESPONSE);

        // Sets CPU ID.
        setCpuId(result[DIP_BATCH_RESPONSE_CPU_ID_INDEX] & 0xff);

        // Sets ROM ID.
        setRomId(result[DIP_BATCH_RESPONSE_ROM_ID_INDEX] & 0xff);

        // Turn on Status Automatic Response again.
        mPortManager.send(AUTO_STATUS_RESPONSE, mSendTimeout);
        // This byte is the parameter of the DC2 'e' sent just above. The two sends together turn
        // automatic status back on.
        mPortManager.send(AUTO_STATUS_RESPONSE_ON, mSendTimeout);

        // Send ESC R n command to printer.

        // Set default value when the value set for international character is faulty.
        if (!checkInternationalCharacter(mInternationalCharacter))
        {
            // The fallback comes from the constructor. With the Locale-based constructor it is 8
            // for Japan and 0 otherwise.
            mInternationalCharacter = mDefaultInternationalCharacter;
        }
        // This must come after the CPU and ROM IDs are read. checkInternationalCharacter and
        // checkCodePage depend on isCodePageFontPackage, which reads those IDs.
        mPortManager.send(getCommandInternationalCharacter(), mSendTimeout);

        // Send ESC t depending on product-specific code page.
        // Set default value when the value set for code page is faulty.
        if (!checkCodePage(mCodePage))
        {
            // The fallback code page is 1 (SJIS) for Japan and 16 (Cp1252) otherwise, unless the
            // six-argument constructor supplied a different value.
            mCodePage = mDefaultCodePage;
        }
        // This goes before FS C because getCommandKanjiCodeSystem picks SJIS or JIS from the final
        // mCodePage.
        mPortManager.send(getCommandCharacterCode(), mSendTimeout);

        // Send FS C
        mPortManager.send(getCommandKanjiCodeSystem(), mSendTimeout);

        // Send FS . to cancel Kanji mode.
        mPortManager.send(CANCEL_KANJI_MODE, mSendTimeout);
    }

    /**
     * (Overridden) Encodes a text.<br>
     * <br>
     * Encodes a text by using the character set according to the code page set by {@link #setCodePage(int)}. <br>
     * @param text text
     * @return encoded text
     * @exception PrinterException When the code page is invalid value or the text cannot be encoded.
     */
    public byte[] getTextBinaryData(String text) throws PrinterException
    {
        // The text is encoded with the charset for mCodePage. An unmapped code page (empty name)
        // and an encoding the runtime lacks both raise -111.
        byte[] textBinaryData = {};
        String charsetName = convertCharsetName(mCodePage);
        if (!"".equals(charsetName))
        {
            try
            {
                textBinaryData = text.getBytes(charsetName);
            }
            catch (UnsupportedEncodingException e)
            {
                throw new PrinterException(-111, "Failed to encode text data.");
            }
        }
        else
        {
            throw new PrinterException(-111, "Failed to encode text data.");
        }

        return textBinaryData;
    }

    /**
     * (Overridden) Returns a binary data of the transmission command to the printer.<br>
     * <br>
     * Returns transmission data to the printer according to command code specified.<br>
     * An unsupported command code returns an empty array.<br>
     * <br>
     * The following command codes are supported.<br>
     * <li>1 : Status Automatic Response (DC2 'e')
     * <li>2 : Obtain Execution Response (DC2 'j'), arg2 : execution transaction type
     * <li>3 : Obtain User Area Remaining Capacity (DC2 '*' '2')
     * <li>7 : Obtain External RAM Remaining Capacity (DC2 'r')
     * <li>10 : Register Stamp (DC2 'T'), arg2 : stamp number, arg3 : width, arg4 : height
     * <li>11 : Clear a specified stamp (DC2 'U'), arg2 : stamp number
     * <li>100 : Set International Character (ESC R)
     * <li>101 : Code Page Selection (ESC t)
     * <li>102 : Set Kanji Code System (FS C)
     * <li>200 : Print raster bit image data (GS v 0), arg2 : width, arg3 : height
     * <li>201 : Register or clear user area data (DC2 '{'), arg2 : storage reference destination area number,
     * arg3 : file number, arg4 : execution transaction type
     * <li>400 : Select Image format MSB (DC2 =)
     * @param command The command code of the transmission command.
     * @param arg2 Command-specific information. Define the information in the second argument.
     * @param arg3 Command-specific information. Define the information in the third argument.
     * @param arg4 Command-specific information. Define the information in the fourth argument.
     * @return binary data of the command
     */
    public byte[] getPrinterCommand(int command, int arg2, int arg3, int arg4)
    {
        // Unknown command codes return this empty array.
        byte[] commandData = new byte[] {};
        switch (command)
        {
            case 1:
                commandData = getCommandAutoStatusResponse();
                break;
            case 100:
                commandData = getCommandInternationalCharacter();
                break;
            case 101:
                commandData = getCommandCharacterCode();
                break;
            case 102:
                commandData = getCommandKanjiCodeSystem();
                break;
            case 200:
                commandData = getCommandPrintRasterBitImage(arg2, arg3);
                break;
            case 10:
                commandData = getCommandRegisterStamp(arg2, arg3, arg4);
                break;
            case 201:
                commandData = getCommandUserAreaDataResistrationClears(arg2, arg3, arg4);
                break;
            case 11:
                commandData = getCommandUnregisterStamp(arg2);
                break;
            case 2:
                commandData = getCommandExecutionResponseRequest(arg2);
                break;
            case 3:
                commandData = getCommandUserAreaRemainingCapacityResponse();
                break;
            case 7:
                commandData = getCommandExternalRamRemainingCapacityResponse();
                break;
            case 400:
                commandData = getCommandSelectImageMsb();
                break;
            default:
                break;
        }
        return commandData;
    }

    /**
     * Gets the command to automatically send the printing status to the host.<br>
     * <br>
     * DC2 'e' 0x00 DC2 'e' 0x01 <br>
     * <br>
     * @return binary data of the command
     */
    private byte[] getCommandAutoStatusResponse()
    {
        // Areas holding commands in byte sequence
        byte[] command = new byte[AUTO_STATUS_RESPONSE.length + AUTO_STATUS_RESPONSE_OFF.length + AUTO_STATUS_RESPONSE.length + AUTO_STATUS_RESPONSE_ON.length];

        int offset = 0;

        // This builds the off-then-on sequence 12 65 00 12 65 01.
        System.arraycopy(AUTO_STATUS_RESPONSE, 0, command, offset, AUTO_STATUS_RESPONSE.length);
        offset += AUTO_STATUS_RESPONSE.length;

        System.arraycopy(AUTO_STATUS_RESPONSE_OFF, 0, command, offset, AUTO_STATUS_RESPONSE_OFF.length);
        offset += AUTO_STATUS_RESPONSE_OFF.length;

        System.arraycopy(AUTO_STATUS_RESPONSE, 0, command, offset, AUTO_STATUS_RESPONSE.length);
        offset += AUTO_STATUS_RESPONSE.length;

        System.arraycopy(AUTO_STATUS_RESPONSE_ON, 0, command, offset, AUTO_STATUS_RESPONSE_ON.length);

        return command;
    }

    /**
     * Gets the command to set international character.<br>
     * <br>
     * ESC R n <br>
     * <br>
     * @return binary data of the command
     */
    private byte[] getCommandInternationalCharacter()
    {
        // Areas storing commands in order
        byte[] command = new byte[SELECT_INTERNATIONAL_CHARACTER.length + 1];

        int offset = 0;

        System.arraycopy(SELECT_INTERNATIONAL_CHARACTER, 0, command, offset, SELECT_INTERNATIONAL_CHARACTER.length);
        offset += SELECT_INTERNATIONAL_CHARACTER.length;

        // Only the low 8 bits of the setting are sent as n.
        command[offset] = (byte) (mInternationalCharacter & 0xff);

        return command;
    }

    /**
     * Gets the command to set Code Page or cancel code table.<br>
     * <br>
     * Sends 'ESC t' (0x1b 0x74) and code table depending on the product.<br>
     * <br>
     * @return binary data of the command
     */
    private byte[] getCommandCharacterCode()
    {
        // Allocate a location to save commands serially.
        byte[] command = new byte[SELECT_CHARA_CODE_TABLE.length + CHARA_CODE_TABLE_KATAKANA.length];

        // The offset value of the variable used for processing
        int offset = 0;

        System.arraycopy(SELECT_CHARA_CODE_TABLE, 0, command, offset, SELECT_CHARA_CODE_TABLE.length);
        offset += SELECT_CHARA_CODE_TABLE.length;

        // In case of the Code Page font package.
        if (isCodePageFontPackage())
        {
            // On a Code Page font package, the code page number itself is sent as n.
            command[offset] = (byte) (mCodePage & 0xff);

        }
        // In case of the original font package.
        else
        {
            // On the original font package, 16 selects table 2 and 1 selects table 1. Any other
            // code page sends 3.
            switch (mCodePage)
            {
                case 16:
                    System.arraycopy(CHARA_CODE_TABLE_CODE_PAGE_1252, 0, command, offset, CHARA_CODE_TABLE_CODE_PAGE_1252.length);
                    break;
                case 1:
                    System.arraycopy(CHARA_CODE_TABLE_KATAKANA, 0, command, offset, CHARA_CODE_TABLE_KATAKANA.length);
                    break;
                default:
                    System.arraycopy(CHARA_CODE_TABLE_IGNORE, 0, command, offset, CHARA_CODE_TABLE_IGNORE.length);
                    break;
            }
        }
        return command;
    }

    /**
     * Gets the command to set Kanji Code System.<br>
     * <br>
     * Specifies the Kanji code system for 2-byte character processing in the Kanji mode.<br>
     * 'FS C' (0x1c 0x43) [JIS or Shift JIS code]<br>
     * <br>
     * Shift JIS code (0x01) is effective, if code page is Shift JIS.<br>
     * JIS(0x00) is effective otherwise.<br>
     * <br>
     * @return binary data of the command
     */
    private byte[] getCommandKanjiCodeSystem()
    {
        byte[] command = new byte[SELECT_KANJI_CODE_SYSTEM.length + KANJI_CODE_SYSTEM_SJIS.length];

        // The offset value of the variable used for processing
        int offset = 0;

        System.arraycopy(SELECT_KANJI_CODE_SYSTEM, 0, command, offset, SELECT_KANJI_CODE_SYSTEM.length);
        offset += SELECT_KANJI_CODE_SYSTEM.length;

        // SJIS is selected only for code page 1. Every other code page gets JIS.
        if (mCodePage != 1)
        {
            System.arraycopy(KANJI_CODE_SYSTEM_JIS, 0, command, offset, KANJI_CODE_SYSTEM_JIS.length);
        }
        else
        {
            System.arraycopy(KANJI_CODE_SYSTEM_SJIS, 0, command, offset, KANJI_CODE_SYSTEM_SJIS.length);
        }

        return command;
    }

    /**
     * Gets the print bit-mapped image data.<br>
     * <br>
     * The width is rounded up to whole bytes.<br>
     * GS v 0 (0x1d 0x76 0x30) m xL xH yL yH <br>
     * <br>
     * @param width width
     * @param height height
     * @return binary data of the command
     */
    private byte[] getCommandPrintRasterBitImage(int width, int height)
    {
        // Allocate a location to save commands serially.
        byte[] command = new byte[PRINT_RASTER_BIT_IMAGE.length + 4];

        // The offset value of the variable used for processing
        int offset = 0;

        System.arraycopy(PRINT_RASTER_BIT_IMAGE, 0, command, offset, PRINT_RASTER_BIT_IMAGE.length);
        offset += PRINT_RASTER_BIT_IMAGE.length;

        // The width is converted from dots to bytes, rounding up. For example, 385 dots gives 49
        // bytes (xL=49, xH=0), and 2050 dots gives 257 bytes (xL=1, xH=1).
        width = (width / 8) + (((width % 8) != 0) ? 1 : 0);
        int xL = width % 256;
        int xH = width / 256;
        command[offset] = (byte) (xL & 0xff);
        offset++;
        command[offset] = (byte) (xH & 0xff);
        offset++;

        // The height is in dots and is split little-endian. For example, 600 gives yL=88 and yH=2.
        int yL = height % 256;
        int yH = height / 256;
        command[offset] = (byte) (yL & 0xff);
        offset++;
        command[offset] = (byte) (yH & 0xff);

        return command;
    }

    /**
     * Gets the command to register the physical bit-mapped data to a specified stamp.<br>
     * <br>
     * The width is rounded up to whole bytes.<br>
     * DC2 'T' n x yL yH <br>
     * <br>
     * @param no stamp number
     * @param width width of stamp long side
     * @param height height of stamp short side
     * @return binary data of the command
     */
    private byte[] getCommandRegisterStamp(int no, int width, int height)
    {
        // Allocate a location to save commands serially.
        byte[] command = new byte[REGISTER_STAMP.length + 4];

        // The offset value of the variable used for processing
        int offset = 0;

        System.arraycopy(REGISTER_STAMP, 0, command, offset, REGISTER_STAMP.length);
        offset += REGISTER_STAMP.length;

        command[offset] = (byte) (no & 0xff);
        offset++;

        // The width is in bytes, rounded up, and only one byte is sent. checkImageFileSize limits
        // the width to 1016 dots, which is 127 bytes.
        int widthBytes = width / 8;
        widthBytes += ((width % 8) != 0) ? 1 : 0;

        command[offset] = (byte) (widthBytes & 0xff);
        offset++;

        // Despite the variable names, this is the low and high byte of the height. For example,
        // the maximum of 2047 gives 255 and 7.
        int hightBits = height % 256;
        int heightBytes = height / 256;
        command[offset] = (byte) (hightBits & 0xff);
        offset++;
        command[offset] = (byte) (heightBytes & 0xff);

        return command;
    }

    /**
     * Gets the command to clear a specified stamp.<br>
     * <br>
     * Assignment is cancelled from a stamp number specified. Usable stamp numbers shall be 0x00 to
     * 0x7f (decimal: 127). <br>
     * DC2 'U' n <br>
     * <br>
     * @param no stamp number
     * @return binary data of the command
     */
    private byte[] getCommandUnregisterStamp(int no)
    {
        // Allocate a location to save commands serially.
        byte[] command = new byte[UNREGISTER_STAMP.length + 1];

        // The offset value of the variable used for processing
        int offset = 0;

        System.arraycopy(UNREGISTER_STAMP, 0, command, offset, UNREGISTER_STAMP.length);
        offset += UNREGISTER_STAMP.length;

        command[offset] = (byte) (no & 0xff);

        return command;
    }

    /**
     * Gets the command to request the execution status.<br>
     * <br>
     * DC2 'j' n <br>
     * <br>
     * @param no execution transaction type
     * @return binary data of the command
     */
    private byte[] getCommandExecutionResponseRequest(int no)
    {
        // Allocate a location to save commands serially.
        byte[] command = new byte[EXECUTION_RESPONSE_REQUEST.length + 1];

        // The offset value of the variable used for processing
        int offset = 0;

        System.arraycopy(EXECUTION_RESPONSE_REQUEST, 0, command, offset, EXECUTION_RESPONSE_REQUEST.length);
        offset += EXECUTION_RESPONSE_REQUEST.length;

        command[offset] = (byte) (no & 0xff);

        return command;
    }

    /**
     * Gets the command to obtain information about the user area remaining capacity.<br>
     * <br>
     * Gets the user area free space.<br>
     * DC2 '*' '2' <br>
     * <br>
     * @return binary data of the command
     */
    private byte[] getCommandUserAreaRemainingCapacityResponse()
    {
        // This returns the shared constant array itself, so callers must not modify it.
        return USER_AREA_REMAINING_CAPACITY_RESPONSE;
    }

    /**
     * Gets the command to obtain the external RAM remaining capacity.<br>
     * <br>
     * DC2 'r' <br>
     * <br>
     * @return binary data of the command
     */
    private byte[] getCommandExternalRamRemainingCapacityResponse()
    {
        // This also returns the shared constant array, which must not be modified.
        return EXTERNAL_RAM_REMAINING_CAPACITY_RESPONSE;
    }

    /**
     * Gets the command to register or clear user area data.<br>
     * <br>
     * DC2 '{' n1 n2 n3 <br>
     * <br>
     * @param storageReferenceDestinationAreaNumber storage reference destination area number
     * @param fileNumber file number
     * @param executionTransactionType execution transaction type
     * @return binary data of the command
     */
    private byte[] getCommandUserAreaDataResistrationClears(int storageReferenceDestinationAreaNumber, int fileNumber, int executionTransactionType)
    {
        // Allocate a location to save commands serially.
        byte[] command = new byte[USER_AREA_DATA_RESISTRATION_CLEARS.length + 3];

        // The offset value of the variable used for processing
        int offset = 0;

        System.arraycopy(USER_AREA_DATA_RESISTRATION_CLEARS, 0, command, offset, USER_AREA_DATA_RESISTRATION_CLEARS.length);
        offset += USER_AREA_DATA_RESISTRATION_CLEARS.length;

        // The masks limit the area to 0-7, the file to 0-127 and the type to 0 or 1. Higher bits
        // are dropped, so file number 130 is sent as 2.
        command[offset] = (byte) (storageReferenceDestinationAreaNumber & 0x07);
        offset++;

        command[offset] = (byte) (fileNumber & 0x7f);
        offset++;

        command[offset] = (byte) (executionTransactionType & 0x01);

        return command;
    }

    /**
     * Gets the command to select Image format.<br>
     * <br>
     * DC2 = (0x12 0x3d) 01 <br>
     * <br>
     * @return binary data of the command
     */
    private byte[] getCommandSelectImageMsb()
    {
        return getCommandSelectImageLsbMsb(true);
    }

    /**
     * Gets the command to select Image format LSB or MSB.<br>
     * <br>
     * DC2 = (0x12 0x3d) [01/00] <br>
     * <br>
     * @param useMsb MSB flag
     * @return binary data of the command
     */
    private byte[] getCommandSelectImageLsbMsb(Boolean useMsb)
    {
        // Allocate a location to save commands serially.
        byte[] command = new byte[SELECT_IMAGE_LSB_MSB.length + (useMsb.booleanValue() ? IMAGE_MSB.length : IMAGE_LSB.length)];

        // The offset value of the variable used for processing
        int offset = 0;

        // getCommandSelectImageMsb passes true, giving 12 3D 01.
        System.arraycopy(SELECT_IMAGE_LSB_MSB, 0, command, offset, SELECT_IMAGE_LSB_MSB.length);
        offset += SELECT_IMAGE_LSB_MSB.length;

        System.arraycopy(useMsb.booleanValue() ? IMAGE_MSB : IMAGE_LSB, 0, command, offset, useMsb.booleanValue() ? IMAGE_MSB.length : IMAGE_LSB.length);
        return command;
    }

    /**
     * (Overridden) Analyzes the content sent from the printer.<br>
     * <br>
     * Receives data until a complete response to the specified command has arrived.<br>
     * <br>
     * @param receiveResponse received data
     * @param command command
     * @throws PrinterException In case an error occurs while receiving
     */
    protected void analyzeReceiveData(int[] receiveResponse, int command) throws PrinterException
    {
        // Prepare the space required when receiving the sent data.
        switch (command)
        {
            case 3:
            case 7:
                // This buffer holds the six hex digits of a capacity reply. Commands 3 and 7 start
                // from an empty buffer each time.
                mReceiveData = new byte[6];
                mReceiveOffset = 0;
                break;
            case COMMAND_DIP_BATCH_RESPONSE:
                // Each byte of the 254-byte response arrives as two nibbles.
                mReceiveData = new byte[508];
                mReceiveOffset = 0;
                break;
            default:
                break;
        }

        // Wait until the data response is completed.
        boolean receiveComplete = false;
        while (!receiveComplete)
        {
            // Retrieve the received data.
            byte[] data = mPortManager.receive(mReceiveTimeout);

            // Check whether a response is received to the sent data.
            receiveComplete = checkPrinterResponse(receiveResponse, data, command);
        }
    }

    /**
     * Check whether all the response messages sent from the printer are received.<br>
     * @param receiveResponse response message received from the printer
     * @param data stores transmission received from the printer
     * @param command the command which is used to analyze a response message
     * @return true if receiving response messages are finished, false if receiving response messages are not finished
     * @throws PrinterException
     */
    private boolean checkPrinterResponse(int[] receiveResponse, byte[] data, int command) throws PrinterException
    {
        if ((data == null) || (data.length == 0))
        {
            return false;
        }

        int i;
        boolean matchResponse;
        switch (command)
        {
            case 1:

                // Any byte with the high bit set is taken as the status.

                matchResponse = false;
                for (i = 0; i < data.length; i++)
                {
                    // The loop does not stop at the first match, so the last byte with the high
                    // bit set becomes the status. The mask works on the sign-extended value; for
                    // example 0x85 is stored as 0x85.
                    if ((data[i] & 0x80) > 0)
                    {
                        receiveResponse[0] = data[i] & 0xff;
                        matchResponse = true;
                    }
                }
                return matchResponse;

            case 2:

                // Matches a byte from 0x50 to 0x5f whose low nibble equals the requested type.

                matchResponse = false;
                for (i = 0; i < data.length; i++)
                {
                    // The caller must preload receiveResponse[0] with the requested transaction
                    // type. Only its low nibble is compared, so type 3 matches 0x53, which is then
                    // stored in receiveResponse[0].
                    if (data[i] >= 0x50 && data[i] <= 0x5f)
                    {
                        if ((receiveResponse[0] & 0x0f) == (data[i] & 0x0f))
                        {
                            receiveResponse[0] = data[i] & 0xff;
                            matchResponse = true;
                        }
                    }
                }
                return matchResponse;

            case 3:
            case 7:

                // Match six hexadecimal digits (0-9, A-F, a-f).

                for (int j = 0; j < data.length; j++)
                {
                    // Check whether the data received is in the range of numerical strings.
                    boolean is09 = (0x30 <= data[j] && data[j] <= 0x39);
                    // Check whether the data received is in the range of uppercase string.
                    boolean isAF = (0x41 <= data[j] && data[j] <= 0x46);
                    // Check whether the data received is in the range of lowercase string.
                    boolean iszf = (0x61 <= data[j] && data[j] <= 0x66);

                    // Receive all the six digits to be sent from the acquired data.
                    if (is09 || isAF || iszf)
                    {
                        // mReceiveData and mReceiveOffset are fields, so digits split across
                        // several receive calls still add up to one six-digit value.
                        mReceiveData[mReceiveOffset] = data[j];
                        mReceiveOffset++;
                        if (mReceiveOffset == 6)
                        {
                            String capacity = new String(mReceiveData);
                            try
                            {
                                // This parses the six digits as hexadecimal. For example, "00FF10"
                                // gives 65296.
                                receiveResponse[0] = Integer.parseInt(capacity, 16);
                            }
                            catch (NumberFormatException e)
                            {
                                receiveResponse[0] = 0;
                            }
                            return true;
                        }
                    }
                    else
                    {
                        // Any byte that is not a hex digit discards the digits collected so far,
                        // so all six digits must arrive contiguously.
                        mReceiveOffset = 0;
                    }
                }
                return false;

            case COMMAND_DIP_BATCH_RESPONSE:
                // Determine if the completion message set as the response is received.

                for (int j = 0; j < data.length; )
                {
                    // Response data carries one nibble per byte with the high nibble zero.
                    boolean isResponseData = (data[j] & 0xf0) == 0x00;

                    // Collect the nibbles of the whole response.
                    if (isResponseData)
                    {
                        // Only bytes 0x00 to 0x0f count as nibbles. Any other byte resets the
                        // count to zero.
                        mReceiveData[mReceiveOffset++] = (byte) (data[j++] & 0x0f);
                        if (mReceiveOffset == 508)
                        {
                            // Combine each nibble pair (low nibble first) into one byte.
                            mReceiveOffset = 0;
                            while (mReceiveOffset < 508)
                            {
                                // The high nibble arrives second. The (byte) cast makes the result
                                // negative when that nibble is 8 or more, so initializePrinter
                                // masks with 0xff. For example, nibbles 0x5 then 0xA give
                                // (byte)0xA0 + 5 = -91, and -91 & 0xff = 0xA5.
                                receiveResponse[mReceiveOffset / 2] = (byte)(mReceiveData[mReceiveOffset + 1] << 4) + mReceiveData[mReceiveOffset];
                                mReceiveOffset += 2;
                            }

                            return true;
                        }
                    }
                    else
                    {
                        mReceiveOffset = 0;
                        j++;
                    }
                }
                return false;
        }

        // Any command code not handled above never reports completion, so analyzeReceiveData keeps
        // receiving.
        return false;
    }

    /**
     * Checks the size of a bit image before wirte.<br>
     * @param command Command code.
     * @param width width
     * @param height height
     * @return It returns true when the image not exceeding the physical maximum print area of the printer can be
     *         processed. Otherwise, false will be returned.
     */
    protected boolean checkImageFileSize(int command, int width, int height)
    {
        boolean result = false;

        switch (command)
        {
            case 200:
                if ((width <= mRasterBitImageMaxWidth) && (height <= mRasterBitImageMaxHeight))
                {
                    // Compares the length of the width or height of print data with the maximum print span
                    result = (width <= mMaxPrintSpan) || (height <= mMaxPrintSpan);
                }
                else
                {
                    // Beyond the physical maximum printable area of the printer
                    result = false;
                }
                break;
            case 10:
                if ((width <= REGISTER_STAMP_MAX_WIDTH) && (height <= REGISTER_STAMP_MAX_HEIGHT))
                {
                    // Compares the length of the width or height of print data with the maximum print span
                    result = (width <= mMaxPrintSpan) || (height <= mMaxPrintSpan);
                    if (result)
                    {
                        // Confirms that the size of print data is smaller than REGISTER_STAMP_MAX_SIZE bytes.
                        //  11:command byte sequence
                        //  ((width + 7) / 8)*height:Number of bytes of image data (width rounded up to whole bytes)
                        if ((11 + (((width + 7) / 8) * height)) >= REGISTER_STAMP_MAX_SIZE)
                        {
                            result = false;
                        }

                    }
                }
                else
                {
                    // Beyond the printable area of the printer
                    result = false;
                }
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * (Overridden) Registers logo.<br>
     * <br>
     * This function is not supported for mobile printers.
     * @param filePath logo file path
     * @param logoNumber logo number
     * @param keyCode key code
     * @throws PrinterException
     */
    public void registerLogo(String filePath, int logoNumber, int keyCode) throws PrinterException
    {
        // Logo and style sheet operations always throw -1 on this printer.
        throw new PrinterException(-1, "The port which cannot be used was specified.");
    }

    /**
     * (Overridden) Clears a registered logo.<br>
     * <br>
     * This function is not supported for mobile printers.
     * @param logoNumber logo number
     * @param keyCode key code
     * @throws PrinterException
     */
    public void unregisterLogo(int logoNumber, int keyCode) throws PrinterException
    {
        throw new PrinterException(-1, "The port which cannot be used was specified.");
    }

    /**
     * (Overridden) Registers style sheet.<br>
     * <br>
     * This function is not supported for mobile printers.
     * @param styleSheetFilePath style sheet file path
     * @param styleSheetNumber style sheet number
     * @throws PrinterException
     */
    public void registerStyleSheet(String styleSheetFilePath, int styleSheetNumber) throws PrinterException
    {
        throw new PrinterException(-1, "The port which cannot be used was specified.");
    }

    /**
     * (Overridden) Clears a specified style sheet.<br>
     * <br>
     * This function is not supported for mobile printers.
     * @param styleSheetNumber style sheet number
     * @throws PrinterException
     */
    public void unregisterStyleSheet(int styleSheetNumber) throws PrinterException
    {
        throw new PrinterException(-1, "The port which cannot be used was specified.");
    }

    /**
     * Is valid international character.<br>
     * @param internationalCharacter international character
     * @return true : valid found / false : No valid value found
     */
    private boolean checkInternationalCharacter(int internationalCharacter)
    {
        // "Code Page Select Table(17) is valid only for Code Page fonts.".
        switch (internationalCharacter)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                return true;
            }
            // Table 17 is valid only when isCodePageFontPackage returns true. Until the IDs are
            // read, that is always false.
            case 17:
                if (isCodePageFontPackage())
                {
                    return true;
                }
                else
                {
                    return false;
                }
            default: {
                return false;
            }
        }
    }

    /**
     * (Overridden) Sets international character.<br>
     * <br>
     * Accepts the values 0 to 12.<br>
     * The value 17 (Code Page Table) is accepted only for a Code Page font package.<br>
     * Other values leave the setting unchanged.
     * @param internationalCharacter international character
     * @return International character code
     */
    public int setInternationalCharacter(int internationalCharacter)
    {
        // Rejected values leave both the setting and mChangeInternationalCharacter untouched. The
        // returned value shows whether the request took effect.
        switch (internationalCharacter)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            {
                mInternationalCharacter = internationalCharacter;
                mChangeInternationalCharacter = true;
                break;
            }
            case 17:
            {
                if (isCodePageFontPackage())
                {
                    mInternationalCharacter = internationalCharacter;
                    mChangeInternationalCharacter = true;
                }
                break;
            }
            default:
                break;
        }
        return mInternationalCharacter;
    }

    /**
     * Checks Code Page validity.<br>
     * @param codePage code page
     * @return true : valid found / false : No valid value found
     */
    private boolean checkCodePage(int codePage)
    {
        // These are the same values that setCodePage accepts, under the same package condition.
        switch (codePage)
        {
            case 1:
            case 16: {
                return true;
            }
            case 37:
            case 45:
            case 46:
            case 47:
            case 48: {
                if (isCodePageFontPackage())
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * (Overridden) Sets Code Page.<br>
     * <br>
     * <li>1 Shift JIS.
     * <li>16 Codepage 1252.
     * <li>37 Codepage 864 (Code Page font package only).
     * <li>45 Codepage 1250 (Code Page font package only).
     * <li>46 Codepage 1251 (Code Page font package only).
     * <li>47 Codepage 1253 (Code Page font package only).
     * <li>48 Codepage 1254 (Code Page font package only).
     * @param codePage code page
     * @return Code Page Number
     */
    public int setCodePage(int codePage)
    {
        // This has the same rule as setInternationalCharacter: an unlisted or unavailable code
        // page changes nothing, and the current code page is returned.
        switch (codePage)
        {
            case 1:
            case 16:
            {
                mCodePage = codePage;
                mChangeCodePage = true;
                break;
            }
            case 37:
            case 45:
            case 46:
            case 47:
            case 48:
            {
                if (isCodePageFontPackage())
                {
                    mCodePage = codePage;
                    mChangeCodePage = true;
                }
                break;
            }
        }
        return mCodePage;
    }

    /**
     * (Overridden) Checks whether the logo number is available to the printer.<br>
     * @param logoNumber logo number
     * @return true : available / false : non available
     */
    public boolean checkLogoId(int logoNumber)
    {
        // Stamp numbers range from 0 to REGISTER_STAMP_MAX_NUM.
        return (logoNumber >= 0x0 && logoNumber <= REGISTER_STAMP_MAX_NUM);
    }

    /**
     * Sets the maximum width of the printable area of the printer.<br>
     * @param width width
     */
    protected void setRasterBitImageMaxWidth(int width)
    {
        // This is compared with the width in dots for command 200 in checkImageFileSize.
        mRasterBitImageMaxWidth = width;
    }

    /**
     * Sets the maximum height of the print area of the printer.<br>
     * @param height height
     */
    protected void setRasterBitImageMaxHeight(int height)
    {
        mRasterBitImageMaxHeight = height;
    }

    /**
     * Sets the maximum print length.<br>
     * @param span print length
     */
    protected void setMaxPrintSpan(int span)
    {
        // This is compared with both sides of the image for commands 200 and 10.
        mMaxPrintSpan = span;
    }

    /**
     * Sets the printer-specific CPU revisions number.<br>
     * @param cpuId CPU revisions number
     */
    protected void setCpuId(int cpuId)
    {
        // initializePrinter passes a value masked to 0-255. 0xff means the printer reported no CPU
        // ID.
        mCpuId = cpuId;
    }

    /**
     * Sets the minimum CPU ID which supports Code Page fonts and international character set.<br>
     * @param minimumCodePageCpuId minimum CPU ID
     */
    protected void setMinimumCodePageCpuId(int minimumCodePageCpuId)
    {
        mMinimumCodePageCpuId = minimumCodePageCpuId;
    }

    /**
     * Sets the product-specific ROM revisions number.<br>
     * @param romId ROM revisions number
     */
    protected void setRomId(int romId)
    {
        mRomId = romId;
    }

    /**
     * Checks whether or not the installed product has a code page font.<br>
     * @return true : Code Page font, false: Original font
     */
    private boolean isCodePageFontPackage()
    {
        // 1) CPU_ID_UNSUPPORTED : The printer did not report a CPU ID.
        if (mCpuId == CPU_ID_UNSUPPORTED)
        {
            return false;
        }

        // 2) A CPU ID below the minimum supports original fonts only.
        if (mCpuId < mMinimumCodePageCpuId)
        {
            // If setMinimumCodePageCpuId is never called, the minimum is 0, and any reported CPU
            // ID passes this step.
            return false;
        }

        // 3) ROM_ID_ORIGINAL_FONTS : Original font package.
        if (mRomId == ROM_ID_ORIGINAL_FONTS)
        {
            // Any ROM ID other than ROM_ID_CODE_PAGE_FONTS also ends up false, including unknown
            // values.
            return false;
        }

        // 4) ROM_ID_CODE_PAGE_FONTS : Code Page font package.
        return mRomId == ROM_ID_CODE_PAGE_FONTS;
    }

    /**
     * Charset name conversion.<br>
     * @param codePage code page
     * @return Charset name after conversion
     */
    private String convertCharsetName(int codePage)
    {
        // The names are passed to String.getBytes. Code pages with no case here stay empty, which
        // getTextBinaryData treats as an error.
        String charsetName = "";
        switch (codePage)
        {
            case 1:
                charsetName = "SJIS";
                break;
            case 37:
                charsetName = "Cp864";
                break;
            case 16:
                charsetName = "Cp1252";
                break;
            case 45:
                charsetName = "Cp1250";
                break;
            case 46:
                charsetName = "Cp1251";
                break;
            case 47:
                charsetName = "Cp1253";
                break;
            case 48:
                charsetName = "Cp1254";
                break;
        }
        return charsetName;
    }
}
