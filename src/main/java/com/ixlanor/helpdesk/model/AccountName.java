/*
 * Wraps one string field named response, which getName returns, and writes it back under the
 * "response" key in serializeToJson.
 */
package com.ixlanor.helpdesk.model;

import com.ixlanor.helpdesk.manager.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountName extends JsonSerializable {
    private static final String TAG = AccountName.class.getSimpleName();
    private static final String RESPONSE_TAG = "response";
    private String response;

    public AccountName() {
        super(AccountName.class);
    }

    @Override
    public JSONObject serializeToJson(final JsonSerializable object) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        // A null argument gives an empty JSON object, and a JSONException from put is logged
        // through ErrorHandler, not rethrown.
        if (null != object) {
            final AccountName accountName = (AccountName) object;
            try {
                jsonObject.put(RESPONSE_TAG, accountName.getName());
            } catch (final JSONException e) {
                ErrorHandler.getInstance().log(TAG, e);
            }
        }
        return jsonObject;
    }

    public String getName() {
        return response;
    }


}
