/*
 * Read-only result of a registration response, giving the duid and md5 strings that Gson reads
 * from keys of the same names.
 */
package com.daltetix.objects;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class RegisterResult {
    @SerializedName("duid")
    private String duid;

    @SerializedName("md5")
    private String md5;

    public String getDuid() {
        return duid;
    }

    public String getMd5() {
        return md5;
    }

}
