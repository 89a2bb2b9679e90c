// Stand-in for the Facebook Android SDK 3 GraphUser: the Graph API user of a test identity.
// TEST_USERS is the one table of the Facebook test identities (the backend stand-in keeps the
// same accounts); the system property facebook.test.user chooses the one that signs in.
package com.facebook.model;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GraphUser {

    private static final String[] FIELDS = {"id", "name", "first_name", "last_name", "email", "birthday", "gender"};

    /** The test identities; birthday is MM/dd/yyyy. 1000000001 signs in unless the property says otherwise. */
    private static final String[][] TEST_USERS = {
            {"1000000001", "Sam Taylor", "Sam", "Taylor", "sam.taylor@example.com", "07/04/1990", "female"},
            {"1000000002", "Alex Morgan", "Alex", "Morgan", "alex.morgan@example.com", "03/21/1988", "male"},
    };

    private final JSONObject json;

    private GraphUser(JSONObject json) {
        this.json = json;
    }

    /** The test identity named by the system property facebook.test.user, else the first one. */
    public static GraphUser testUser() {
        String id = System.getProperty("facebook.test.user", TEST_USERS[0][0]);
        for (String[] row : TEST_USERS) {
            if (row[0].equals(id)) {
                Map<String, String> fields = new LinkedHashMap<>();
                for (int i = 0; i < FIELDS.length; i++) {
                    fields.put(FIELDS[i], row[i]);
                }
                return new GraphUser(new JSONObject(fields));
            }
        }
        throw new IllegalArgumentException("No Facebook test user " + id);
    }

    public String getId() {
        return json.optString("id");
    }

    public JSONObject getInnerJSONObject() {
        return json;
    }
}
