package com.bridevia.classes;

import org.json.JSONArray;

/**
 * The list adapters hand the remaining records to their fragment after a delete.
 */
public interface DeleteCallback {
    void delete(JSONArray array);
}
