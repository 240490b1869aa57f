package com.norsarel.platform;

import com.norsarel.platform.internal.FileAccess;

/**
 * The Thermal class provides access to the "thermal" system. The SOC
 * temperature is read from the digital sensor of thermal zone 0:
 * 
 * /sys/class/thermal/thermal_zone0/temp
 *	
 */

public class Thermal {
	public enum TemperatureType {
		INVALID, 		/* invalid type */
	    ANALOG_SOC,    	/* analog soc sensor */
	    DIGITAL_SOC,    /* digital soc sensor */
	};

	
	/**
	 * Inner class 
	 * 
	 * Returns type of the temperature, name of the temperature collection and
	 * the value as an integer. 
	 *
	 */
	public class Temperature {
		public TemperatureType type;
	    public byte instance;
	    public String name;
	    public int value;
	};
	
	/**
	 * getTempFromFile private helper function to read in a single temperature enum from
	 * said file. 
	 * 
	 * @param fileName to read
	 * @return int filled with the parsed integer from the file
	 * @throws PlatformException in the case of file read failures or parse failures.
	 * @throws IllegalArgumentException in the case of null parameter
	 */
	private int getTempFromFile(String fileName) throws PlatformException {
		//check parameters
		if (fileName == null) {
			throw new IllegalArgumentException("null filename passed in");
		}
		
		String numberStr;
		
		try {
			// Only the first line is used. It must be a plain decimal integer, and no unit
			// conversion is applied.
			numberStr = FileAccess.readFirstLine(fileName);
		} catch (PlatformException e) {
			throw new PlatformException(String.format("failed to read first line of %s : %s", fileName, e.getMessage()), e);
		}
		
		try {
			return Integer.parseInt(numberStr);
		} catch (NumberFormatException e) {
			throw new PlatformException(String.format("Number %s not formatted properly : %s", numberStr, e.getMessage()), e);
		}
	}

	
	/**
	 * enum temp. This enumerates a single temperature sensor from the system,
	 * returning back type of the temperature to read, the name of the thermal
	 * zone, and the actual value.
	 * 
	 * Only one sensor is supported, the digital sensor. 
	 * 
	 * @param sensorNum : the sensor to read
	 * @return class Temperature filled with the goodies associated with this sensor
	 * @throws PlatformException : upon any failure, File read or parse problem.
	 * @throw IndexOutOfBoundsException if parameter exceeds size of sensors
	 */
	public Temperature enumTemps(int sensorNum) throws PlatformException {
		// Only sensor 0 exists. Callers enumerating sensors can stop at the first
		// IndexOutOfBoundsException.
		if (sensorNum != 0) {
			throw new IndexOutOfBoundsException(String.format("Sensor number is out of bounds"));
		}
		
		int temperatureValue;
		try {
			temperatureValue = getTempFromFile("/sys/class/thermal/thermal_zone0/temp");
		} catch(PlatformException e) {
			throw new PlatformException(String.format("failed to read sensornum %d : %s", sensorNum, e.getMessage()), e);
		}
			
		Temperature result = new Temperature();

		// Every successful call returns type DIGITAL_SOC, instance 0 and the same name; only value
		// varies.
		result.type = TemperatureType.DIGITAL_SOC;
		result.instance = 0;
		result.value = temperatureValue;
		result.name = "Digital SOC";
		
		return result;
	}
}
