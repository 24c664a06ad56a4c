/*
 * Supplies the default domain, read from the DEFAULT_DOMAIN string resource once, when the class
 * initializes.
 */
package app.web;

import com.melvirio.ctc.GlobalApplication;
import com.melvirio.ctc.R;

import app.web.base.BaseSettings;

public class AppConfig extends BaseSettings {

    public static final String defaultDomain = GlobalApplication.instance.getString(R.string.DEFAULT_DOMAIN);
}
