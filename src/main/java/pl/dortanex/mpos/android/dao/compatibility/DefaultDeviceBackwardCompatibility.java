/*
 * Reads and clears the terminal ID of a default device stored in private shared preferences, under
 * a user-scoped key (prefix plus user id) or a merchant-scoped key (prefix plus merchant code). A
 * lookup tries the user key first, falls back to the merchant key, and returns absent when neither
 * is set. Removal deletes both keys in one edit.
 */
package pl.dortanex.mpos.android.dao.compatibility;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Optional;

@Deprecated
public class DefaultDeviceBackwardCompatibility {

    public static final String DAO_PREFERENCES = "MposBlueToothPrefs";

    public static final String DEFAULT_DEVICE_PREFIX_USER = "userDefaultDevice";

    public static final String DEFAULT_DEVICE_PREFIX_MERCHANT = "defaultDevice";

    private final SharedPreferences preferences;

    public DefaultDeviceBackwardCompatibility(Context context) {
        // Rejects a null context before any preferences access.
        if (context == null) throw new NullPointerException("context");
        preferences = context.getSharedPreferences(DAO_PREFERENCES, Context.MODE_PRIVATE);
    }

    public Optional<String> getDefaultDeviceTID(int userId, String merchantCode) {
        // For user id 7 the key is "userDefaultDevice7".
        String defaultDeviceTid = preferences.getString(DEFAULT_DEVICE_PREFIX_USER + userId, null);

        // The user-scoped entry takes precedence over the merchant-scoped one
        return Optional.fromNullable((defaultDeviceTid == null) ? preferences.getString(DEFAULT_DEVICE_PREFIX_MERCHANT + merchantCode,null)
                : defaultDeviceTid);

    }

    public void removeDefaultDevice(int userId, String merchantCode) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(DEFAULT_DEVICE_PREFIX_MERCHANT + merchantCode);
        editor.remove(DEFAULT_DEVICE_PREFIX_USER + userId);
        // commit writes synchronously, so both removals are applied together before the method
        // returns.
        editor.commit();
    }

}
