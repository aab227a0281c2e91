package com.telrolia.mubeng.act.ap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.HostAct;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.search.SearchFragment;

/**
 * Hosts SearchFragment. The query comes from searchQueryKey and can be changed in the toolbar's
 * search box; a new query reloads the current sort tab.
 */
public class SearchAct extends HostAct {
    private String searchQuery;

    public String getSearchQuery() {
        return searchQuery;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        searchQuery = getIntent().getStringExtra(AppHelper.searchQueryKey);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Fragment newFragment() {
        return new SearchFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setIconified(false);
        searchView.setQuery(searchQuery, false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchQuery = query;
                searchView.clearFocus();
                ((SearchFragment) getSupportFragmentManager().findFragmentById(R.id.container)).reloadCurrentTab();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        menu.add(R.string.ap_view_search).setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }
}
