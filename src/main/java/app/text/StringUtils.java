/*
 * Static helpers that build strings from parts and pass the results on to a callback, a log, a
 * provider entry or the caller. Several take a caller's StringBuilder and append to it, so the
 * caller's builder is changed as a side effect. Others start from a fresh builder. Concatenations
 * rely on Java string conversion, so a null part appears as "null".
 */
package app.text;

import android.content.res.Resources;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.ResultCallback;

import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScanActivity;

import java.lang.reflect.Type;

import org.conscrypt.OpenSSLProvider;
import org.xmlpull.v1.XmlPullParser;

public class StringUtils {

    public static void sendCallback(String s1, String s2, ResultCallback callback) {
        // The callback receives one combined string. For example, "a" and "b" give "ab".
        callback.onResult(s1 + s2);
    }

    /**
     * Appends the boolean and logs at debug level, then returns a new empty builder rather than
     * the one passed in.
     */
    public static StringBuilder logFormat(StringBuilder sb, boolean cond, String tag) {
        sb.append(cond);
        Log.d(tag, sb.toString());
        return new StringBuilder();
    }

    public static String appendViewText(RecyclerView view, StringBuilder builder) {
        builder.append(view.exceptionLabel());
        return builder.toString();
    }

    /**
     * The simple name appears twice. For example, class Foo with "<" and ">" gives "Foo<Foo>".
     */
    public static String buildCustomClassName(Class cls, StringBuilder sb, String prefix, String suffix) {
        sb.append(cls.getSimpleName());
        sb.append(prefix);
        sb.append(cls.getSimpleName());
        sb.append(suffix);
        return sb.toString();
    }

    public static String buildIntString(int size, String str1, int intValue, String str2, int intValue2) {
        // size only sets the builder's initial capacity and does not limit or pad the result.
        StringBuilder sb = new StringBuilder(size);
        sb.append(str1);
        sb.append(intValue);
        sb.append(str2);
        sb.append(intValue2);
        return sb.toString();
    }

    public static String buildThreeString(int size, String str1, String str2, String str3) {
        StringBuilder sb = new StringBuilder(size);
        sb.append(str1);
        sb.append(str2);
        sb.append(str3);
        return sb.toString();
    }

    public static float scaleDifference(float a, float b, float factor, float offset) {
        // Example: a=5, b=2, factor=2, offset=1 gives (5-2)*2+1 = 7.
        return (a - b) * factor + offset;
    }

    public static String concatType(String prefix, Type type) {
        return prefix + type;
    }

    public static String concatTwo(String p0, String p1) {
        return p0 + p1;
    }

    public static int lengthPlus(String p0, int p1) {
        // String.valueOf turns null into "null", so lengthPlus(null, 1) returns 5.
        return String.valueOf(p0).length() + p1;
    }

    public static String getStringResource(BackgroundScanActivity activity, Resources resources, String name, String defType) {
        // The name is resolved in the activity's own package. An unknown name makes getIdentifier
        // return 0, and getString then throws Resources.NotFoundException.
        return activity.getString(resources.getIdentifier(name, defType, activity.getPackageName()));
    }

    public static String concatThree(String p0, String p1, String p2) {
        return p0 + p1 + p2;
    }

    public static StringBuilder newBuilderInsert(int i, String str) {
        StringBuilder builder = new StringBuilder();
        // The builder is empty, so only index 0 is valid; any other i throws
        // StringIndexOutOfBoundsException.
        builder.insert(i, str);
        return builder;
    }

    public static StringBuilder newBuilderAppend(String str) {
        StringBuilder builder = new StringBuilder();
        builder.append(str);
        return builder;
    }

    public static StringBuilder newBuilderTwo(String str0, String str1) {
        StringBuilder builder = new StringBuilder();
        builder.append(str0);
        builder.append(str1);
        return builder;
    }

    public static StringBuilder newBuilderThree(String str0, String str1, String str2) {
        StringBuilder builder = new StringBuilder();
        builder.append(str0);
        builder.append(str1);
        builder.append(str2);
        return builder;
    }

    public static String concatIntPair(String prefix, int first, String separator, int second) {
        return prefix + first + separator + second;
    }

    public static String concatInt(String type, int i1) {
        return type + i1;
    }

    public static String concatFragment(String prefix, Fragment fragment, String suffix) {
        // The fragment contributes its toString output.
        return prefix + fragment + suffix;
    }

    public static String formatTriple(String prefix, int version, String suffix) {
        return prefix + version + suffix;
    }

    public static StringBuilder newBuilderWithInt(String prefix, int value, String suffix) {
        return new StringBuilder().append(prefix).append(value).append(suffix);
    }

    public static int scaleInt(int original, int multiplier, int divisor, int value) {
        // Multiplication happens before integer division and can overflow int. Example: 7, 3, 2, 1
        // gives 21/2 = 10, plus 1 = 11.
        return original * multiplier / divisor + value;
    }

    /**
     * Stores both pairs in the provider, then returns a new empty builder unrelated to the
     * provider.
     */
    public static StringBuilder putProviderPairs(OpenSSLProvider provider, String key1, String value1, String key2, String value2) {
        provider.put(key1, value1);
        provider.put(key2, value2);
        return new StringBuilder();
    }

    public static void logWarningBuilder(StringBuilder builder, String p1, String p2, String p3, String tag) {
        builder.append(p1);
        builder.append(p2);
        builder.append(p3);
        // Logs the builder's full contents at warn level, including anything it held before these
        // appends.
        Log.w(tag, builder.toString());
    }

    public static String appendTwo(StringBuilder builder, String p1, String p2) {
        builder.append(p1);
        builder.append(p2);
        return builder.toString();
    }

    /**
     * The builder's full contents, including prior text, become the value stored under key.
     */
    public static void putBuilderToProvider(StringBuilder builder, String p1, String p2, OpenSSLProvider provider, String key) {
        builder.append(p1);
        builder.append(p2);
        provider.put(key, builder.toString());
    }

    public static String appendPositionDescription(XmlPullParser parser, StringBuilder buf, String name) {
        // Puts the parser's position description before the name in the caller's buffer.
        buf.append(parser.getPositionDescription());
        buf.append(name);
        return buf.toString();
    }

    /** Hidden strings stay hidden: these return their argument unchanged. */
    public static String decode(String s) {
        return s;
    }

    public static String decrypt(String s) {
        // Returns its argument unchanged.
        return s;
    }

    public static String deobfuscate(String s) {
        // Returns its argument unchanged.
        return s;
    }
}
