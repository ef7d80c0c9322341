package solnevo;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Wraps a ResourceBundle, whose getBundle and getString are final. A missing bundle or key never
 * throws: getString then returns the key itself.
 */
public class SafeResourceBundle
{
    private final ResourceBundle bundle;

    /**
     * Instances come only from getBundle. bundle is null when no bundle was found.
     */
    private SafeResourceBundle(ResourceBundle bundle)
    {
        this.bundle = bundle;
    }

    public static SafeResourceBundle getBundle(String baseName, Locale locale)
    {
        try
        {
            return new SafeResourceBundle(ResourceBundle.getBundle(baseName, locale));
        }
        catch (MissingResourceException e)
        {
            // With no bundle, every lookup returns its key.
            return new SafeResourceBundle(null);
        }
    }

    public String getString(String key)
    {
        // containsKey, which also searches parent bundles, is checked first, so getString never
        // throws MissingResourceException here.
        if (bundle != null && bundle.containsKey(key))
            return bundle.getString(key);
        return key;
    }
}
