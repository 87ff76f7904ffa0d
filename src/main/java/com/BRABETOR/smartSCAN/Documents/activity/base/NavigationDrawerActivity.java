/*
 * Base for screens with a navigation drawer that swaps the documents, folders and settings
 * fragments in the shared container. On create and on every start it sets an app-wide from-portal
 * flag from the start_mode intent extra, and in that mode the drawer's hamburger indicator stays
 * hidden. A back-stack listener and the drawer-closed callback both call syncActionBarArrowState,
 * which shows the hamburger only when the back stack is empty. Otherwise the home button pops the
 * stack. The version label in the drawer is filled in when the drawer starts settling.
 */
package com.BRABETOR.smartSCAN.Documents.activity.base;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.BRABETOR.smartSCAN.Documents.fragment.FrDocuments;
import com.BRABETOR.smartSCAN.Documents.fragment.FrFolders;
import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.Settings.FrSettings;
import com.BRABETOR.smartSCAN.smartSCAN_App;

import java.util.NoSuchElementException;

public abstract class NavigationDrawerActivity extends ToolbarActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Intent extra key; only the value START_MODE_SMART_PORTAL turns portal mode on.
     */
    public static final String START_MODE_KEY = "start_mode";
    public static final String START_MODE_SMART_PORTAL = "start_from_smartportal_to_get_document";

    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;

    public DrawerLayout getDrawer() {
        return mDrawer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the toggle is built, because the indicator setup below reads the flag.
        updateStartFromPortalFlag();
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        mDrawer = (DrawerLayout) findViewById(R.id.drawer);
        NavigationView nvDrawer = (NavigationView) mDrawer.findViewById(R.id.navigation_view);
        // Setup drawer view
        nvDrawer.setNavigationItemSelectedListener(this);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, 0, 0) {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Outside portal mode the hamburger is forced on while the drawer is open, even
                // with fragments on the back stack.
                if (!smartSCAN_App.isFromPortal(NavigationDrawerActivity.this)) {
                    mDrawerToggle.setDrawerIndicatorEnabled(true);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Triggers sync state so the indicator is moved from back
                // to drawer after a manual or programatic close.
                syncActionBarArrowState();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Refreshed each time the drawer starts settling, so the label is set before the
                // drawer finishes opening.
                if (newState == DrawerLayout.STATE_SETTLING) {
                    View idVersion = mDrawer.findViewById(R.id.idVersion);
                    if (idVersion instanceof TextView) {
                        String version = NavigationDrawerActivity.this.getString(R.string.version, "2.0.1");
                        ((TextView) idVersion).setText(version);
                    }
                }
            }
        };

        // Hide the drawer indicator when started from the portal
        mDrawerToggle.setDrawerIndicatorEnabled(!smartSCAN_App.isFromPortal(this));
        mDrawer.setDrawerListener(mDrawerToggle);
        // The listener field is initialized during construction, so it is already non-null here;
        // onDestroy removes it again.
        getFragmentManager().addOnBackStackChangedListener(mOnBackStackChangedListener);

        // Sync to reflect the initial state now that we've set the listener
        mDrawerToggle.syncState();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag lives in the application object, so each start resets it from this activity's
        // own intent.
        updateStartFromPortalFlag();
    }

    private void updateStartFromPortalFlag() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(START_MODE_KEY)) {
            // Any other value under the key sets the flag to false, the same as a missing key.
            smartSCAN_App.setFromPortal(getApplication(), START_MODE_SMART_PORTAL.equals(bundle.getString(START_MODE_KEY)));
        } else {
            smartSCAN_App.setFromPortal(getApplication(), false);
        }
    }

    private void syncActionBarArrowState() {
        int backStackEntryCount = getFragmentManager().getBackStackEntryCount();
        if (!smartSCAN_App.isFromPortal(this)) {
            // For example, one back-stack entry hides the hamburger and shows the up arrow, and
            // popping back to zero shows the hamburger again. In portal mode the indicator is left
            // unchanged.
            mDrawerToggle.setDrawerIndicatorEnabled(backStackEntryCount == 0);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Checked before the replace, so the item stays checked even when its ID is unknown.
        menuItem.setChecked(true);
        try {
            Fragment fragment = getFragmentById(menuItem.getItemId());
            // No back-stack entry is added, so Back does not return to the previous section.
            getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
        } catch (NoSuchElementException e) {
            // An unknown ID only shows a toast; the drawer still closes and the event still counts
            // as handled.
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }
        mDrawer.closeDrawers();
        return true;
    }

    private Fragment getFragmentById(int itemId) {
        switch (itemId) {
            case R.id.navigation_item_documents:
                return FrDocuments.newInstance();
            case R.id.navigation_item_folders:
                return FrFolders.newInstance();
            case R.id.navigation_item_settings:
                return new FrSettings();
        }
        throw new NoSuchElementException();//unhandled menu item!
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.isDrawerIndicatorEnabled() && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // popBackStackImmediate returns false on an empty stack, which falls through to the
            // superclass.
            if (getFragmentManager().popBackStackImmediate()) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Matches the addOnBackStackChangedListener call in onCreate.
        getFragmentManager().removeOnBackStackChangedListener(mOnBackStackChangedListener);
        super.onDestroy();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_navigation_drawer;
    }

    private FragmentManager.OnBackStackChangedListener mOnBackStackChangedListener
            = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            syncActionBarArrowState();
        }
    };
}
