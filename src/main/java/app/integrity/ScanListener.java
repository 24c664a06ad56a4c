package app.integrity;

public interface ScanListener
{
    void logInt(final String p0, final int p1);
    
    void onScanComplete(final String p0);
    
    void onStateChanged(final boolean p0);
    
    void logPair(final String p0, final String p1);
    
    void logFloat(final String p0, final float p1);
}
