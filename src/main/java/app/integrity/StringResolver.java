package app.integrity;

public interface StringResolver
{
    void setEnabled(final boolean p0);
    
    String resolve(final String p0);
}
