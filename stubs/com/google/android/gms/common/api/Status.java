/*
 * Stand-in for Google Play services' Status (the Drive API is not served, and Drive is a server
 * behind sign-in). The result of a stand-in Drive call: code 0 is success, anything else failed.
 */
package com.google.android.gms.common.api;

public class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    public Status getStatus() {
        return this;
    }
}
