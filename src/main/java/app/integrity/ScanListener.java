/*
 * Callbacks a scan reports through: a start with name and total, per-item string results or float
 * scores, state changes and completion.
 */
package app.integrity;

public interface ScanListener
{
    void onScanStarted(final String name, final int total);
    
    void onScanComplete(final String name);
    
    void onStateChanged(final boolean state);
    
    void onItemScanned(final String path, final String result);
    
    void onItemScored(final String path, final float score);
}
