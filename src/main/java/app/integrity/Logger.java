package app.integrity;

public interface Logger
{
    void logInt(final String p0, final int p1);
    
    void logMessage(final String p0);
    
    void setVerbose(final boolean p0);
    
    void logPair(final String p0, final String p1);
    
    void logFloat(final String p0, final float p1);
}
