package stubs;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.android.internal.app.LocalePicker;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Locale;

/**
 * Stand-in for the device's locale service, which Robolectric does not simulate: there
 * LocalePicker.updateLocale changes nothing. This shadow applies the locale as the device does
 * when it takes the new configuration, to Locale.getDefault() and to the app's configuration. Like
 * the real call, a null locale throws NullPointerException. Registered in robolectric.properties.
 */
@Implements(value = LocalePicker.class, isInAndroidSdk = false)
public class ShadowLocalePicker {

    @Implementation
    protected static void updateLocale(Locale locale) {
        Locale.setDefault(locale);
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
