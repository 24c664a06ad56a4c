package com.melvirio.ctc.views.web.envaccine;

/**
 * Keeps the last code received, which the exit tasks read before the process ends.
 */
public class CodeReceiver {

    public static int receivedCode;
}
