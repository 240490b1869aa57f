package com.evvador.http;

/**
 * Error codes in the "code" of a server reply that Synchronization.operate hands to the screens
 * with message 49 (1 is success, 0 no reply).
 */
public class HandlerMessage {

    /** The record already exists (same name, reference or password). */
    public static final long EXISTS = -2;
    /** The record was refused as incorrect. */
    public static final long INCORRECT = -3;
}
