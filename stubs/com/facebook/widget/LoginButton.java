// Stand-in for the Facebook Android SDK 3 LoginButton: a plain button whose click opens the
// active Session for the test identity and calls its activity's UiLifecycleHelper callback.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.Session;

import java.util.Collections;
import java.util.List;

public class LoginButton extends Button {

    private List<String> readPermissions = Collections.emptyList();

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setText("Log in with Facebook");
        setOnClickListener(view -> Session.openActiveSession(getContext(), readPermissions));
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions;
    }
}
