/*
 * Contract for a scanner that can be switched on or off and maps a file path to a result string.
 */
package app.integrity;

public interface FileScanner
{
    void setEnabled(final boolean enabled);
    
    String scanFile(final String path);
}
