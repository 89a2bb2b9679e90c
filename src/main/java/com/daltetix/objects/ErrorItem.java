package com.daltetix.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One entry of a response's errors list, as ApiResponseDeserializer shapes it:
 * {"key": field name or null, "value": the message}.
 */
public class ErrorItem implements Serializable {

    @SerializedName("key")
    private String key;

    @SerializedName("value")
    private String value;

    /**
     * The message alone, so joining the errors list gives readable text.
     */
    @Override
    public String toString() {
        return value;
    }
}
