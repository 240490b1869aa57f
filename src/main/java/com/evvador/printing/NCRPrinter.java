/*
 * Declares the NCRPrinter class, which has no fields or methods.
 */
package com.evvador.printing;

public class NCRPrinter {
	
	
}
