/*
 * Receives a broadcast that carries an integer result code in an extra. It logs the code at error
 * level, then logs one more message chosen by whether the code matches one of three scan-result
 * constants.
 */
package app.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.logging.Logger;
import app.strings.DecodedStrings;

import com.solrelia.smartmedic.core.Constants;

public final class LogReceiver extends BroadcastReceiver
{
    public LogReceiver(){}

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        intent.getData();
        intent.getStringExtra(DecodedStrings.decode(""));
        // A missing extra reads as 0. Codes that match none of the three cases get only the first
        // log line below.
        final int resultCode = intent.getIntExtra(Logger.decode(""), 0);
        Log.e(DecodedStrings.decode(""), Logger.decode("") + resultCode);
        switch (resultCode)
        {
            case Constants.EMPTY_VIRUS:
                Log.e(DecodedStrings.decode(""), Logger.decode(""));
                break;
            case Constants.EXIST_VIRUS_CASE1:
                Log.e(DecodedStrings.decode(""), Logger.decode(""));
                break;
            case Constants.EXIST_VIRUS_CASE2:
                Log.e(DecodedStrings.decode(""), Logger.decode(""));
                break;
        }
    }
}
