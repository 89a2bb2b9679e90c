package com.daltetix.apis;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * A deserializer implementation for objects in field errors of API Responses.
 * Normalizes the errors field into an array of key/value objects.
 */

class ApiResponseDeserializer implements JsonDeserializer<ApiResponse> {

    /**
     * A plain new Gson() without this adapter does the final mapping, so this method is not
     * re-entered for the same response.
     */
    @Override
    public ApiResponse deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
        // Every response needs an errors key, even as JSON null: without it obj.get returns null
        // and the null check below throws NullPointerException.
        JsonObject obj = je.getAsJsonObject();

        // Check if there any errors at all
        if( !obj.get("errors").isJsonNull() ) {

            // check if errors is a single string (= json primitive)
            if( obj.get("errors").isJsonPrimitive() ) {

                JsonElement errorsElement = obj.get("errors");
                JsonArray errorsArray = new JsonArray();

                JsonObject errorObject = new JsonObject();
                // Adding null stores JsonNull, so errors from the string and array forms carry no
                // key. Only the object form has keys.
                errorObject.add("key", null);
                // getAsJsonPrimitive throws IllegalStateException when a value is an object or
                // array, so each error value must be a string, number or boolean.
                errorObject.add("value", errorsElement.getAsJsonPrimitive());
                errorsArray.add(errorObject);

                obj.remove("errors");
                obj.add("errors", errorsArray);

            }
            // check if errors is an array of simple strings (= json array)
            else if( obj.get("errors").isJsonArray() ) {

                JsonArray errorsElement = obj.getAsJsonArray("errors");
                JsonArray errorsArray = new JsonArray();

                for(int i=0; i < errorsElement.size(); i++) {
                    JsonObject errorObject = new JsonObject();
                    errorObject.add("key", null);
                    errorObject.add("value", errorsElement.get(i).getAsJsonPrimitive());
                    errorsArray.add(errorObject);
                }

                obj.remove("errors");
                obj.add("errors", errorsArray);

            }
            // check if errors is an object of key => value
            else if( obj.get("errors").isJsonObject() ) {

                JsonObject errorsElement = obj.getAsJsonObject("errors");
                JsonArray errorsArray = new JsonArray();

                // Example: {"email":"taken"} becomes [{"key":"email","value":"taken"}], one entry
                // per field in iteration order.
                for( Map.Entry<String, JsonElement> entry : errorsElement.entrySet() ) {
                    JsonObject errorObject = new JsonObject();
                    errorObject.add("key", new JsonPrimitive(entry.getKey()));
                    errorObject.add("value", entry.getValue().getAsJsonPrimitive());
                    errorsArray.add(errorObject);
                }

                obj.remove("errors");
                obj.add("errors", errorsArray);

            }

        }

        // at the end deserialize the json manually
        return new Gson().fromJson(obj, type);

    }
}
