/*
 * Stand-in for the Facebook SDK (a sign-in service that cannot be reached here): a plain button,
 * inflatable from a layout, whose click logs in through the stand-in LoginManager with the read
 * permissions set on it.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.login.LoginManager;

import java.util.Arrays;

public class LoginButton extends Button {
    private Fragment fragment;
    private String[] readPermissions = new String[0];

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList(readPermissions));
            }
        });
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setReadPermissions(String... permissions) {
        this.readPermissions = permissions;
    }
}
