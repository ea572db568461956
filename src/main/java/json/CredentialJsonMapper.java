/*
 * Serializes a credential to a JSON string by reflection: each field declared on its class, opened
 * with setAccessible, becomes a key named after the field, and putOpt skips null values, so unset
 * fields add no key.
 */
package json;

import com.dordero.android.ibackup.activity.trustedDevice.TrustedDeviceCredential;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;

/** Writes a TrustedDeviceCredential as a JSON object: one key per field that is set. */
public class CredentialJsonMapper {

    public String toJson(TrustedDeviceCredential credential) {
        JSONObject json = new JSONObject();
        try {
            for (Field field : TrustedDeviceCredential.class.getDeclaredFields()) {
                field.setAccessible(true);
                json.putOpt(field.getName(), field.get(credential));
            }
        } catch (JSONException | IllegalAccessException e) {
            // Reflection and JSON errors are rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
