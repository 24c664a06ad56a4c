/*
 * Holds no fields, and neither constructor keeps its arguments.
 */
package app.error;

public class AppIronOptions {
    public AppIronOptions() {
    }

    public AppIronOptions(String first, String second) {
    }
}
