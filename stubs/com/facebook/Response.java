// Stand-in for the Facebook Android SDK 3 Response: handed to a Request callback with its result.
package com.facebook;

public class Response {

    Response() {
    }
}
