// Stand-in for the NCR platform library's GpioAccess (not served by any registry): reads a GPIO
// through the kernel's sysfs interface (/sys/class/gpio/gpioN/value).
package com.norsarel.platform.internal;

import com.norsarel.platform.PlatformException;

public class GpioAccess {
    public enum Value { HIGH, LOW }

    public static Value getValue(int gpio) throws PlatformException {
        String value = FileAccess.readFirstLine(String.format("/sys/class/gpio/gpio%d/value", gpio));
        if ("0".equals(value)) {
            return Value.LOW;
        }
        if ("1".equals(value)) {
            return Value.HIGH;
        }
        throw new PlatformException(String.format("gpio %d reads [%s]", gpio, value));
    }
}
