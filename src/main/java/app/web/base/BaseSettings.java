/*
 * Holds one process-wide, mutable flag, enabled, which starts true.
 */
package app.web.base;

public class BaseSettings {

    public static boolean enabled = true;
}
