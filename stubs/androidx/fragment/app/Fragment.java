// Stands in for androidx.fragment.app.Fragment (AndroidX Fragment library, not served on Maven Central):
// the code only names the type (StringUtils.concatFragment), so the stand-in is the type alone.
package androidx.fragment.app;

public class Fragment {
}
