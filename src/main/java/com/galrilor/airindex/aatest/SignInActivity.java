/*
 * A test screen for Google Sign-In through GoogleApiClient. onCreate routes three buttons to
 * onClick and builds sign-in options that request an ID token and the email address. It then
 * builds a client that is auto-managed by this activity, with the activity as its
 * connection-failure listener. Signing in launches the library's intent with request code 9001,
 * and onActivityResult passes the matching result to handleSignInResult. Sign-out and revoke both
 * complete asynchronously and then call updateSignInUi(false), which toggles the visibility of the
 * button groups.
 */
package com.galrilor.airindex.aatest;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrilor.airindex.R;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class SignInActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {

    private GoogleApiClient googleApiClient;
    private TextView statusText;

    @Override
    public void onConnectionFailed( ConnectionResult result ) {
        // Puts the string form of the failed ConnectionResult into the status text.
        statusText.setText("onConnectionFailed:" + result);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id, and any id other than these three is ignored.
        int viewId = v.getId();
        if (viewId == R.id.disconnect_button) {
            disconnect();
        } else if (viewId == R.id.sign_in_button) {
            startSignIn();
        } else if (viewId == R.id.sign_out_button) {
            signOut();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_test_signin_layout );

        // Views
        statusText = findViewById(R.id.status);

        // Button listeners
        findViewById(R.id.sign_in_button).setOnClickListener(this);
        findViewById(R.id.sign_out_button).setOnClickListener(this);
        findViewById(R.id.disconnect_button).setOnClickListener(this);

        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        String id = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
        builder.requestIdToken(id);
        builder.requestEmail();
        GoogleSignInOptions gso = builder.build();
        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        GoogleApiClient.Builder builderClient = new GoogleApiClient.Builder(this);
        // Auto-manage connects and disconnects the client along with this activity's lifecycle.
        // Passing this as the second argument sends unresolved connection failures to
        // onConnectionFailed.
        builderClient.enableAutoManage(this,this );
        builderClient.addApi(Auth.GOOGLE_SIGN_IN_API, gso);
        googleApiClient = builderClient.build();

        // Set standard googleLoginButton dimensions
        SignInButton googleLoginButton = findViewById(R.id.sign_in_button);
        googleLoginButton.setSize(SignInButton.SIZE_STANDARD); // 0= Standard

        // Set googleLoginButton scopes
        googleLoginButton.setScopes(gso.getScopeArray());
    }

    private void startSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // The request code 9001 must equal the value checked in onActivityResult, or the result is
        // never handled.
        startActivityForResult(signInIntent,9001 );
    }
    private void signOut() {
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        // The returned Status is not inspected, so the UI switches to the
                        // signed-out state whether or not the call succeeded. disconnect behaves
                        // the same way.
                        updateSignInUi(false);
                    }
                }
        );
    }
    private void disconnect() {
        Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        updateSignInUi(false);
                    }
                }
        );
    }

    /**
     * When true, this hides the sign-in button and shows the sign-out/disconnect group, and the
     * caller sets the status text beforehand. When false, it also overwrites the status text with
     * "Signed Out".
     */
    private void updateSignInUi( boolean isSignIn ) {
        if ( isSignIn ) {
            findViewById(R.id.sign_in_button).setVisibility(View.GONE);
            findViewById(R.id.sign_out_and_disconnect).setVisibility(View.VISIBLE);
        } else {
            statusText.setText("Signed Out");
            findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            findViewById(R.id.sign_out_and_disconnect).setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results from any other request code are passed only to the superclass.
        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        // A cancelled or failed sign-in takes the else branch, which resets the UI to signed out.
        if ( result.isSuccess() ) {
            GoogleSignInAccount acct = result.getSignInAccount();
            statusText.setText( "Signed in as: "+acct.getDisplayName() );
            updateSignInUi(true);
        } else {
            // Signed out, show unauthenticated UI.
            updateSignInUi(false);
        }
    }
}
