/*
 * Shows a short toast chosen by an integer message type, gated by static flags. The global enabled
 * flag suppresses every type. Types 5 and 14 also need longToastsEnabled, and unknown types show
 * nothing.
 */
package app.messages;

import android.content.Context;
import android.widget.Toast;

import app.logging.Logger;

import app.strings.DecodedStrings;

import java.util.ArrayList;

public final class ToastUtils {

  public static ArrayList pendingMessages = new ArrayList();

  public static boolean enabled = true;
  public static boolean longToastsEnabled = true;
  public static int lastMessageId = -1;
  public static int lastToastType = -1;
  public static boolean debugEnabled = true;
  public static boolean verbose = true;
  public static boolean logEnabled;

  public static void showMessage(Context context, int messageType) {

     // Checked before the switch, so when it is off no type, including 15, produces a toast.
     if (!enabled) return;
        String msg;
        switch (messageType) {
                // Type 15 shows its toast immediately and returns, so it skips the shared display
                // step below.
                case 15:
                        Toast.makeText(context, Logger.decode(""), Toast.LENGTH_SHORT).show();
                        return;
                case 9:
                        msg = Logger.decode("");
                    break;
                case 5:

           // This flag only decides whether types 5 and 14 appear at all. They still use the short
           // duration.
           if (!longToastsEnabled) return;
                        msg = DecodedStrings.decode("");
                    break;
                case 14:

           if (!longToastsEnabled) return;
                        msg = DecodedStrings.decode("");
                    break;
                case 12:
                        msg = DecodedStrings.decode("");
                    break;
                case 13:
                        msg = Logger.decode("");
                    break;
                // Any type not listed, such as 0 or -1, returns without showing anything.
                default:
                    return;
        }
        // Every type that reaches this line uses the short duration.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
  }
}
