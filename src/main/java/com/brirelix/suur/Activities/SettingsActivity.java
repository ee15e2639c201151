/*
 * Shows a settings list whose first row depends on login state and whose other rows come from a
 * string-array resource. The list is rebuilt on every resume, so a login or logout done on another
 * screen shows up on return. A tapped row is routed by its position to login or logout, a social
 * page, inviting a friend, mailing feedback, rating the app in the store or attributions. Most
 * actions hand off to other screens through intents, some after finishing this one.
 */
package com.brirelix.suur.Activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brirelix.suur.Managers.AnalyticsManager;
import com.brirelix.suur.Managers.UserManager;
import com.brirelix.suur.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsActivity extends ActionBarActivity {

    ArrayAdapter<String> adapter;
    ListView list;
    List<String> listValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt here rather than in onCreate so the first row is current after returning from
        // the login screen.
        refreshListView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_close) {
            finish();
            return true;
        }

        // The settings item is consumed without doing anything.
        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }

    public void refreshListView() {
        // Array of strings...
        listValues = new ArrayList<String>();
        // An empty auth key means logged out.
        if(UserManager.INSTANCE.getAuth_key(this).isEmpty()) {
            listValues.add("Login");
        }else{
            // The row text includes the email, so the tap handler relies on row position, not
            // fixed text.
            listValues.add("Logout" + "(" +UserManager.INSTANCE.getEmail()+")");
        }
        // These rows follow the first one, so resource entry k ends up at position k + 1.
        List<String>values = Arrays.asList(getResources().getStringArray(R.array.settings_list));
        listValues.addAll(values);


        list = (ListView)findViewById(R.id.settings_list);
        // Reuses the search row layout, which is why rows are read through search_name and taps
        // arrive at suggestionPicked.
        adapter = new ArrayAdapter<String>(this,R.layout.search_item,R.id.search_name,listValues);
        list.setAdapter(adapter);
        list.invalidateViews();
    }


    public void suggestionPicked(View view){
        // Finds the row's position by looking its text up in listValues; indexOf returns the first
        // match, so rows with equal text all act like the first, and text not found gives -1,
        // which does nothing. Example: logged out, the rows are "Login" then five resource
        // entries; tapping the third entry gives 3 and runs sendFeedback.
        TextView textView = (TextView)view.findViewById(R.id.search_name);
        String text = textView.getText().toString();
        int position = listValues.indexOf(text);
        switch(position){
            case 0: performLogin();
                break;
            case 1: openFacebook();
                break;
            case 2: inviteFriend();
                break;
            case 3: sendFeedback();
                break;
            case 4: rateTheApp();
                break;
            case 5: showAttributions();
                break;
            default: break;
        }
    }

    public void openFacebook(){
        String pageId = "YOUR_FACEBOOK_PAGE_ID";
            // Tries the app link first; if starting it throws, for example when nothing handles
            // that scheme, the web page opens in the in-app web view instead.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "fb://page/" + pageId));
                startActivity(intent);
            } catch (Exception e) {
                Intent intent = new Intent(MainTabbedActivity.mainActivity, WebViewActivity.class);
                intent.putExtra("url", "https://www.facebook.com/" + pageId);
                finish();
                startActivity(intent);
            }
    }

    public void showAttributions(){
        Intent intent = new Intent(MainTabbedActivity.mainActivity, WebViewActivity.class);
        intent.putExtra("url", "http://musicapp.example/attributions");
        // Finishing first means backing out of the web view skips the settings screen.
        finish();
        startActivity(intent);
    }

    public void performLogin(){
        // Logged out goes to the login screen; logged in shows the email, and logging out takes a
        // second, non-cancelable confirmation.
        if(UserManager.INSTANCE.getAuth_key(this).isEmpty()) {
            showLogin();
        }else{
            new AlertDialog.Builder(this)
                    .setTitle("Logged In")
                    .setMessage("Email:" + UserManager.INSTANCE.getEmail())
                    .setCancelable(true)

                    .setNegativeButton("OK", null)
                    .setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            new AlertDialog.Builder(SettingsActivity.this)
                                    .setTitle("Are you sure?")
                                    .setMessage("You will lose all your songs and playlists")

                                    .setCancelable(false)

                                    .setNegativeButton("Cancel", null)

                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            UserManager.INSTANCE.logout();
                                            // Rebuilt so the first row reads "Login" again.
                                            refreshListView();
                                        }
                                    })
                                    .create()
                                    .show();


                        }
                    })
                    .create()
                    .show();
        }
    }

    public void inviteFriend(){
        Intent intent = new Intent(this, ShareActivity.class);
        startActivity(intent);

        AnalyticsManager.INSTANCE.trackEvent("Invite friends","","");
    }


    public void rateTheApp()
    {
        Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // These flags keep the store page out of this app's history and task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
        }
    }

    public void sendFeedback(){
        // A mailto SENDTO intent is answered only by email apps; the chooser lets the user pick
        // one, with the subject filled in and the body empty.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","support@musicapp.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "My Feedback for Suur App");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    public void showLogin() {
        Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
        startActivity(intent);
    }
}
