package app.callback;

/**
 * Receives a finished result string.
 */
public interface ResultCallback {

    void onResult(String result);
}
