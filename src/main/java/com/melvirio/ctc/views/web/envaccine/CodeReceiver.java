package com.melvirio.ctc.views.web.envaccine;

/**
 * Holds the code that the exit tasks read before the process ends.
 */
public class CodeReceiver {

    public static int receivedCode;
}
