/*
 * Models an asset with a string id, a name and an optional category. String conversion yields the
 * name. serializeToJson writes id and name and, only when a category is set, adds that category
 * both as a flat id and as nested JSON.
 */
package com.ixlanor.helpdesk.model;

import com.ixlanor.helpdesk.manager.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Asset extends JsonSerializable {
    private static final String TAG = Asset.class.getSimpleName();
    private static final String ID_TAG = "id";
    private static final String NAME_TAG = "name";
    private static final String INCIDENT_TYPE_ID_TAG = "incident_type_id";
    private static final String CATEGORY_TAG = "category";

    private String id;
    private String name;
    private Category category;

    public Asset() {
        super(Asset.class);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {return category;}

    @Override
    public String toString() {
        return name;
    }

    @Override
    public JSONObject serializeToJson(final JsonSerializable object) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        if (null != object) {
            final Asset asset = (Asset) object;
            try {
                jsonObject.put(ID_TAG, asset.getId());
                jsonObject.put(NAME_TAG, asset.getName());
                if (asset.getCategory() != null){
                    // The category id appears twice: flat under incident_type_id and again inside
                    // the nested category object.
                    jsonObject.put(INCIDENT_TYPE_ID_TAG,asset.getCategory().getId());
                    jsonObject.put(CATEGORY_TAG,asset.getCategory().serializeToJson(asset.getCategory()));
                }
            } catch (final JSONException e) {
                // A put failure is logged and the partly filled object is still returned.
                ErrorHandler.getInstance().log(TAG, e);
            }
        }

        return jsonObject;
    }
}
