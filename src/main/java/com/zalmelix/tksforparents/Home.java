/*
 * Hosts the signed-in screen, where a drawer menu swaps four screens into one container:
 * Dashboard, Settings, About and Contact, each tagged by its name. Drawer and toolbar picks
 * replace the shown screen and push a back-stack entry. getCurrentFragment reads the tags back so
 * that Back and repeat picks keep the drawer's checked item in step with what is shown. currentTab
 * comes from the saved state or the launching intent, goes to each new Dashboard, and is saved
 * again on rotation. onResume and onPause register and unregister the download-complete and token
 * receivers as a pair, and logout clears the stored account and restarts at App.
 */
package com.zalmelix.tksforparents;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

public class Home extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Opened in onCreate on the AppInfo store; onResume later reads the pending notification
     * fields from it.
     */
    public SharedPreferences prefs;
    /**
     * Tab index handed to each Dashboard as its Tab argument; 0 when neither the saved state nor
     * the intent supplies one.
     */
    public int currentTab = 0;
    /**
     * Drawer whose menu items 0 to 3 are checked by position for Dashboard, Settings, About and
     * Contact, so the menu resource has to keep that order.
     */
    public NavigationView navigationView;

    // Finds the launcher activity of this package, used for the badge broadcast
    public static String getLauncherClassName(Context context)
    {
        // Asks the package manager for every MAIN/LAUNCHER activity on the device and returns the
        // first one whose package matches this one, compared case-insensitively, or null when none
        // matches.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);

        for (ResolveInfo resolveInfo : resolveInfos)
        {
            if (resolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName()))
            {
                return resolveInfo.activityInfo.name;
            }
        }

        return null;
    }

    /**
     * Broadcasts the BADGE_COUNT_UPDATE action with the count, package name and launcher class as
     * extras. onCreate calls it with 0. Nothing is sent when no launcher activity is found.
     */
    public static void setBadgeCount(Context context, int count)
    {
        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null)
        {
            return;
        }

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);
    }

    /**
     * Returns the tag of the first visible screen, tested in the order Dashboard, Settings, About,
     * Contact, or an empty string when none is visible. Each cast matches the class this activity
     * adds under that tag.
     */
    public String getCurrentFragment()
    {
        String sCurrentFragment = "";

        HomeDashboard objDashboard = (HomeDashboard) getSupportFragmentManager().findFragmentByTag("Dashboard");
        if (objDashboard != null && objDashboard.isVisible())
        {
            sCurrentFragment = "Dashboard";
        }

        if (sCurrentFragment.equalsIgnoreCase(""))
        {
            HomeSettings objHomeSettings = (HomeSettings) getSupportFragmentManager().findFragmentByTag("Settings");
            if (objHomeSettings != null && objHomeSettings.isVisible())
            {
                sCurrentFragment = "Settings";
            }
        }

        if (sCurrentFragment.equalsIgnoreCase(""))
        {
            HomeAbout objHomeAbout = (HomeAbout) getSupportFragmentManager().findFragmentByTag("About");
            if (objHomeAbout != null && objHomeAbout.isVisible())
            {
                sCurrentFragment = "About";
            }
        }

        if (sCurrentFragment.equalsIgnoreCase(""))
        {
            HomeContact objHomeContact = (HomeContact) getSupportFragmentManager().findFragmentByTag("Contact");
            if (objHomeContact != null && objHomeContact.isVisible())
            {
                sCurrentFragment = "Contact";
            }
        }

        return sCurrentFragment;
    }

    /**
     * Back first closes an open drawer, then undoes one screen change. Only with an empty back
     * stack does it move the task to the background, which leaves the activity alive instead of
     * finishing it.
     */
    @Override
    public void onBackPressed()
    {
        DrawerLayout objDrawerLayout = findViewById(R.id.dlDrawer);
        if (objDrawerLayout.isDrawerOpen(GravityCompat.START))
        {
            objDrawerLayout.closeDrawer(GravityCompat.START);

            return;
        }

        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            getSupportFragmentManager().popBackStack();

            // popBackStack runs asynchronously, so the visible screen is checked 100 ms later from
            // a posted Runnable. Reading it at once would still report the screen being popped.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    String sCurrentFragment = getCurrentFragment();

                    // Re-checks the drawer item for whichever screen the pop revealed. An empty
                    // result matches no case and leaves the check as it was.
                    switch (sCurrentFragment)
                    {
                        case "Dashboard":
                        {
                            navigationView.getMenu().getItem(0).setChecked(true);
                            break;
                        }

                        case "Settings":
                        {
                            navigationView.getMenu().getItem(1).setChecked(true);
                            break;
                        }

                        case "About":
                        {
                            navigationView.getMenu().getItem(2).setChecked(true);
                            break;
                        }

                        case "Contact":
                        {
                            navigationView.getMenu().getItem(3).setChecked(true);
                            break;
                        }
                    }
                }
            }, 100);

            return;
        }

        moveTaskToBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);

        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Reading app related info
        prefs = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
        // Copies the saved account fields into App's static fields, using empty strings for keys
        // never written, e.g. AccountId and Type after a logout.
        App.sUsername = prefs.getString("Username", "");
        App.sAccountId = prefs.getString("AccountId", "");
        App.sType = prefs.getString("Type", "");
        App.sBlog = prefs.getString("Blog", "");
        App.sEvents = prefs.getString("Events", "");

        // A restored instance keeps the tab it saved; only a fresh start takes the Tab extra from
        // the launching intent.
        if (savedInstanceState != null)
        {
            currentTab = savedInstanceState.getInt("Tab", 0);
        }
        else
        {
            currentTab = getIntent().getIntExtra("Tab", 0);
        }

        // Drawer
        DrawerLayout objDrawerLayout = findViewById(R.id.dlDrawer);
        // The toggle ties the toolbar's drawer icon to the drawer, and syncState sets the icon to
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle objDrawerToggle = new ActionBarDrawerToggle(this, objDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        objDrawerLayout.setDrawerListener(objDrawerToggle);
        objDrawerToggle.syncState();

        navigationView = findViewById(R.id.nvDrawer);
        navigationView.setNavigationItemSelectedListener(this);
        // Dashboard is checked first because it is the screen added below.
        navigationView.getMenu().getItem(0).setChecked(true);

        HomeDashboard objFragment = new HomeDashboard();
        Bundle objArguments = new Bundle();
        objArguments.putInt("Tab", currentTab);
        objFragment.setArguments(objArguments);
        // The Dashboard is added without a back-stack entry. That makes it the base screen, so
        // Back with nothing stacked reaches moveTaskToBack. A saved state brings its screens back.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.flScreen, objFragment, "Dashboard").commit();

        setBadgeCount(this, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu objMenu)
    {
        getMenuInflater().inflate(R.menu.home, objMenu);

        // Any exception while wiring the share provider, such as the item carrying no
        // ShareActionProvider, is dropped, so the menu still appears without a share target.
        try
        {
            MenuItem objShare = objMenu.findItem(R.id.iShare);
            ShareActionProvider objActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(objShare);

            Intent objIntent = new Intent(Intent.ACTION_SEND);
            objIntent.setType("text/plain");
            objIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zalmelix.tksforparents");
            objIntent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.app_name));
            objActionProvider.setShareIntent(objIntent);
        }
        catch (Exception ex) { }

        return true;
    }

    /**
     * Each screen pick checks its drawer item and replaces the container only if that screen isn't
     * already showing, so picking the current screen adds no duplicate back-stack entry. Each
     * replace is pushed, so Back returns to the previous screen.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem objMenu)
    {
        int iMenuItem = objMenu.getItemId();

        String sCurrentFragment = getCurrentFragment();

        if (iMenuItem == R.id.iDashboard)
        {
            navigationView.getMenu().getItem(0).setChecked(true);
            if (!sCurrentFragment.equalsIgnoreCase("Dashboard"))
            {
                HomeDashboard objDashboard = new HomeDashboard();
                Bundle objArguments = new Bundle();
                // The new Dashboard gets the current tab, the same argument onCreate gives the
                // first one.
                objArguments.putInt("Tab", currentTab);
                objDashboard.setArguments(objArguments);
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, objDashboard, "Dashboard").addToBackStack(null).commit();
            }
        }
        else if (iMenuItem == R.id.iSettings)
        {
            navigationView.getMenu().getItem(1).setChecked(true);
            if (!sCurrentFragment.equalsIgnoreCase("Settings"))
            {
                HomeSettings objSettings = new HomeSettings();
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, objSettings, "Settings").addToBackStack(null).commit();
            }
        }
        else if (iMenuItem == R.id.iAbout)
        {
            navigationView.getMenu().getItem(2).setChecked(true);
            if (!sCurrentFragment.equalsIgnoreCase("About"))
            {
                HomeAbout objAbout = new HomeAbout();
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, objAbout, "About").addToBackStack(null).commit();
            }
        }
        else if (iMenuItem == R.id.iContact)
        {
            navigationView.getMenu().getItem(3).setChecked(true);
            if (!sCurrentFragment.equalsIgnoreCase("Contact"))
            {
                HomeContact objContact = new HomeContact();
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, objContact, "Contact").addToBackStack(null).commit();
            }
        }
        else if (iMenuItem == R.id.iLogout)
        {
            // Logout clears AccountId and Type with a synchronous commit, so they are written
            // before App starts. Username stays in the store while its in-memory copy is cleared.
            SharedPreferences objPreferences = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor objEditor = objPreferences.edit();
            objEditor.putString("AccountId", "");
            objEditor.putString("Type", "");
            objEditor.commit();

            App.sUsername = "";
            App.sType = "";
            App.sAccountId = "";

            // The activity finishes before App is started with CLEAR_TOP and no transition
            // animation.
            finish();

            Intent objActivity = new Intent(getApplicationContext(), App.class);
            objActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            objActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(objActivity);
        }

        // The drawer closes after every pick, logout included.
        DrawerLayout objDrawerLayout = findViewById(R.id.dlDrawer);
        objDrawerLayout.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * The toolbar's About does what the drawer's About does, including checking drawer item 2.
     * Website opens a page in a browser. Every item is reported as handled by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem objMenu)
    {
        int iMenuItem = objMenu.getItemId();

        String sCurrentFragment = getCurrentFragment();

        if (iMenuItem == R.id.iAbout)
        {
            navigationView.getMenu().getItem(2).setChecked(true);
            if (!sCurrentFragment.equalsIgnoreCase("About"))
            {
                HomeAbout objAbout = new HomeAbout();
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, objAbout, "About").addToBackStack(null).commit();
            }
        }
        else if (iMenuItem == R.id.iWebsite)
        {
            Intent objBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://school.example/"));
            startActivity(objBrowser);
        }

        return true;
    }

    /**
     * Undoes onResume's registrations. unregisterReceiver throws when the receiver isn't
     * registered, as when registration failed in onResume, and the catch absorbs that.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        try
        {
            getApplicationContext().unregisterReceiver(brFileDownloaded);
        }
        catch (Exception ex) { }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateTokenId);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Reads the saved tab again, getting 0 if the key is absent; onCreate already read it from
        // the same bundle.
        currentTab = savedInstanceState.getInt("Tab");
    }

    /**
     * A stored notification title and message together open FcmNotification on every resume that
     * finds both non-empty. If either one is empty, the screen is not opened.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        String sTitle = prefs.getString("NotificationTitle", "");
        String sMessage = prefs.getString("NotificationMessage", "");

        if (!sTitle.equalsIgnoreCase("") && !sMessage.equalsIgnoreCase(""))
        {
            Intent objActivity = new Intent(getApplicationContext(), FcmNotification.class);
            startActivity(objActivity);
        }

        try
        {
            // Registered on the application context, matching the unregister in onPause. It is
            // exported so the system DownloadManager's broadcast can reach it, and failures are
            // ignored.
            ContextCompat.registerReceiver(getApplicationContext(), brFileDownloaded, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
        }
        catch (Exception ex) { }

        // Intent Filter for updating token
        LocalBroadcastManager.getInstance(this).registerReceiver(updateTokenId, new IntentFilter("TokenReceiver"));
    }

    /**
     * Saves currentTab under Tab, the key that onCreate and onRestoreInstanceState read back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("Tab", currentTab);
    }

    /**
     * Receives download-complete broadcasts while resumed and hands the download id to
     * Common.downloadCompleted, passing -1 when the intent carries no id.
     */
    public BroadcastReceiver brFileDownloaded = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Common.downloadCompleted(Home.this, getApplicationContext(), downloadId);
        }
    };

    public BroadcastReceiver updateTokenId = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String tokenId = intent.getStringExtra("Token");
        }
    };
}
