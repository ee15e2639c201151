/*
 * Reads the three text fields into ApiManager calls. Login and register both get a listener from
 * loginListener, whose flag tells UserManager whether the account already existed and picks the
 * failure dialog's title. The email and name are trimmed but the password is sent as typed, so
 * leading or trailing spaces in a password count. Forgot password opens WebViewActivity on a reset
 * url built from the typed email. onCreate binds the fields that every click handler reads, so the
 * handlers depend on it having run.
 */
package com.brirelix.suur.Activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;

import com.brirelix.suur.Managers.ApiManager;
import com.brirelix.suur.Managers.SuurApi;
import com.brirelix.suur.Managers.UserManager;
import com.brirelix.suur.R;

import org.json.JSONObject;

/**
 * Logs in with email and password, or registers a new account; on success the user is stored and
 * the screen closes, a failure shows the server's message.
 */
public class LoginActivity extends ActionBarActivity {
    private EditText emailText;
    private EditText passwordText;
    private EditText nameText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        emailText = (EditText) findViewById(R.id.email);
        passwordText = (EditText) findViewById(R.id.password);
        nameText = (EditText) findViewById(R.id.name);
        getSupportActionBar().setTitle("Login");
    }

    /**
     * Passes true, so a success is recorded as a login of an existing user and a failure is titled
     * "Login failed".
     */
    public void loginClicked(View view) {
        ApiManager.getSharedManager().loginWithEmailPassword(this, emailText.getText().toString().trim(),
                passwordText.getText().toString(), null, null, loginListener(true));
    }

    /**
     * Uses the same listener with false, so a success is stored as a new account and a failure is
     * titled "Registration failed".
     */
    public void registerClicked(View view) {
        ApiManager.getSharedManager().registerUser(this, emailText.getText().toString().trim(),
                passwordText.getText().toString(), nameText.getText().toString().trim(), null, null, loginListener(false));
    }

    public void forgotPasswordClicked(View view) {
        Intent intent = new Intent(this, WebViewActivity.class);
        // The trimmed email goes into the url even when it is empty.
        intent.putExtra("url", SuurApi.getResetPasswordUrl(this, emailText.getText().toString().trim(), null));
        startActivity(intent);
    }

    /**
     * One factory serves both flows, so success and failure are handled the same way. existingUser
     * is final because the anonymous listener captures it.
     */
    private ApiManager.ResponseListener loginListener(final boolean existingUser) {
        return new ApiManager.ResponseListener() {
            @Override
            public void responseReceived(Boolean success, String url, JSONObject json, String error) {
                // A success flag without a JSON body gives no user to store, so that case also
                // takes the error dialog.
                if (success && json != null) {
                    UserManager.INSTANCE.userLoggedIn(json, existingUser);
                    // The screen closes only after the user has been handed to UserManager.
                    finish();
                } else {
                    new AlertDialog.Builder(LoginActivity.this)
                            .setTitle(existingUser ? "Login failed" : "Registration failed")
                            .setMessage(error)
                            .setCancelable(true)
                            .setPositiveButton("OK", null)
                            .create()
                            .show();
                }
            }
        };
    }
}
