/*
 * Builds the side menu list for a navigation drawer and reports selections to the host activity.
 * onCreate fills the adapter with a fixed set of entries, restores the saved position and selects
 * it, and onCreateView binds the list to that adapter. The host must implement
 * NavigationDrawerCallbacks, which onAttach enforces, and must call setUp with its DrawerLayout;
 * until then, drawer calls are skipped by null checks. selectItem is the single path for every
 * selection: it records the position, marks it checked, closes the drawer and notifies the host.
 * Whether the user has ever opened the drawer is kept in default shared preferences.
 */
package com.ixmeno.wifi.gui.navdrawer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.wifi_new.R;

public class NavDrawerFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach, so selections made while detached reach no one.
     */
    private NavigationDrawerCallbacks oCallback;
    /**
     * Created only in setUp; onConfigurationChanged and onOptionsItemSelected use it without a
     * null check, so setUp must run first.
     */
    private ActionBarDrawerToggle oDrawerToggle;

    private DrawerLayout oDrawerLayout;
    private ListView oDrawerListView;
    /**
     * The view found by the id passed to setUp; it is what the drawer opens, closes and tests.
     */
    private View oFragmentContainerView;

    /**
     * Index into the adapter's entries, saved under STATE_SELECTED_POSITION across recreation.
     */
    private int nCurSelectedPosition = 0;
    
    private boolean bFromSavedInstanceState;
    /**
     * Loaded from preferences in onCreate and set to true the first time the drawer opens.
     */
    private boolean bUserLearnedDrawer;
    
    private SideMenuAdapter oAdapter;

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    public NavDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            nCurSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            bFromSavedInstanceState = true;
        }
        oAdapter = new SideMenuAdapter();
        // The entries must exist before selectItem, because getItemId reads the adapter by
        // position.
        initItemsList();
		// oCallback is already set by onAttach, so the host is told the restored position, or 0,
		// at creation; oDrawerLayout is still null, so no close is attempted.
		selectItem(nCurSelectedPosition);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View oView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		oDrawerListView = (ListView) oView.findViewById(R.id.lv);
        oDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectItem(position);
			}
		});
        oDrawerListView.setAdapter(oAdapter);
        // Re-applies the checked mark now that the list exists, since the selectItem in onCreate
        // ran before any list view was bound.
        oAdapter.setItemChecked(nCurSelectedPosition);
        
        View.OnClickListener oClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(oDrawerLayout != null) {
					oDrawerLayout.closeDrawer(oFragmentContainerView);
				}
			}
		};
		
        return oView;
    }
    
    /**
     * Insertion order defines the positions the host receives: with the no-ads entry, settings is
     * 7 and exit is 8; without it, settings is 6 and exit is 7.
     */
    private void initItemsList() {
        oAdapter.add(new SideMenuItem(R.string.portalmenu_title_map, R.drawable.menuicon_map_np));
        oAdapter.add(new SideMenuItem(R.string.portalmenu_title_meneger, R.drawable.menuicon_list_np));
        oAdapter.add(new SideMenuItem(R.string.portalmenu_title_speedtest, R.drawable.menuicon_speedtest_np));
        oAdapter.add(new SideMenuItem(R.string.statistics_header, R.drawable.menuicon_stats_np));
        // The purchase entry is added only if no-ads is not bought and the edition is not
        // "appoftheday".
        if(!(SettingsCommon.bNoAdvPurchased || SettingsExchange.IDENT_EDITION.equals("appoftheday"))) {
			oAdapter.add(new SideMenuItem(R.string.purchase_no_adv, R.drawable.menuicon_blockad_np));
		}
        oAdapter.add(new SideMenuItem(R.string.prefs_info_disclaimer, R.drawable.menuicon_help_np));
        oAdapter.add(new SideMenuItem(R.string.prefs_widgets, R.drawable.menuicon_widgets_np));
        oAdapter.add(new SideMenuItem(R.string.menu_settings, R.drawable.menuicon_settings_np));
        oAdapter.add(new SideMenuItem(R.string.prefs_exit, R.drawable.menuicon_exit_np));       
    }

    /**
     * Returns false before setUp, while no drawer layout is known.
     */
    public boolean isDrawerOpen() {
        return oDrawerLayout != null && oDrawerLayout.isDrawerOpen(oFragmentContainerView);
    }

    /**
     * Must be called after the activity's layout holds a view with fragmentId, because the lookup
     * goes through getActivity().
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        oFragmentContainerView = getActivity().findViewById(fragmentId);
        oDrawerLayout = drawerLayout;

        oDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        oDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                drawerLayout,                    /* DrawerLayout object */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The fragment may be removed while the drawer animates; getActivity() would then
                // be null.
                if (!isAdded()) {
                    return;
                }

                // Rebuilds the options menu so it matches the closed drawer.
                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // Written only once; apply stores the flag without blocking the UI thread.
                if (!bUserLearnedDrawer) {
                    bUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        oDrawerToggle.setDrawerIndicatorEnabled(true);
        
        drawerLayout.setDrawerListener(oDrawerToggle);

        // syncState is deferred until after the drawer layout has run, so the indicator reflects
        // the drawer's restored open or closed state.
        oDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                oDrawerToggle.syncState();
            }
        });

        oDrawerLayout.setDrawerListener(oDrawerToggle);
    }

    /**
     * The adapter, drawer and callback are each guarded, so this is safe to call from onCreate
     * before setUp or onAttach results exist.
     */
    private void selectItem(int position) {
        nCurSelectedPosition = position;
        
        if (oAdapter!= null) {
        	oAdapter.setItemChecked(position);
        }
        if (oDrawerLayout != null) {
            oDrawerLayout.closeDrawer(oFragmentContainerView);
        }
        if (oCallback != null) {
            oCallback.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is rethrown with a message that names the required interface.
            oCallback = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        oCallback = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, nCurSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle adjust its indicator after rotation or other configuration changes.
        oDrawerToggle.onConfigurationChanged(newConfig);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home button tap to open or close the drawer; other items fall
		// through.
		if (oDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public String getItemName() {
		// Resolves the selected entry's title resource to its string.
		return getString(getItemId(nCurSelectedPosition));
	}
	
	public int getItemId(int position) {
		// Returns 0 when there is no adapter yet; otherwise the title resource id stored in the
		// entry.
		return oAdapter != null ? oAdapter.getItem(position).nResTitle : 0;
	}

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
