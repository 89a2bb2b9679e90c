// Stand-in for the Facebook Android SDK 3 SessionState: the states a stand-in Session goes through.
package com.facebook;

public enum SessionState {
    CREATED,
    OPENED,
    CLOSED
}
