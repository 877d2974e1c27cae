/*
 * Hosts a swipeable set of category pages, one tab each, behind a TabPageIndicator. setData turns
 * the categories JSON into one fragment Bundle per usable category, keeping names and bundles
 * index-aligned, and hands them to a FragmentStatePagerAdapter that builds each page from the
 * class named in its Bundle. replaceFragment swaps a page's Bundle and makes the pager rebuild its
 * pages, and tabIsChanged uses it to rebuild a map page each time it is shown again. updatePopup
 * and setPopupMenu wire the header's right button to a popup menu for the current page or for this
 * activity.
 */
package com.zenrinex;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.zenrinex.SlideTabLibrary.TabPageIndicator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentActivity extends FragmentActivity {

    protected AppsBuilderApplication app;
    protected Boolean isFixedMenu;

    protected boolean        isHome;
    /**
     * The JSON array setData turns into pages; it must be set before setData runs.
     */
    protected JSONArray      categories;
    protected JSONObject     infos;
    protected JSONObject     feed;
    /**
     * Index path of the category this screen shows; setData prefixes it to each child index when
     * isHome is false.
     */
    protected ArrayList<Integer>      category;

    protected mFragmentPagerAdapter adapter;
    protected ViewPager             pager;
    protected TabPageIndicator      indicator;

    /**
     * One Bundle per page in tab order; names holds the matching tab title at the same index, and
     * getCount is this list's size.
     */
    protected ArrayList<Bundle> bundles;
    protected ArrayList<String> names;

    /**
     * Latest fragment instantiated for each position, filled by getItem; entries are overwritten
     * but never removed, so a position can still map to a page the pager has destroyed.
     */
    protected SparseArray<Fragment>       fragments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No saved page is restored: setData builds the pages again once the layout, with the
        // header they look up, is set.
        super.onCreate(null);
        bundles = new ArrayList<Bundle>();
        names   = new ArrayList<String>();
        fragments = new SparseArray<Fragment>();
    }

    /**
     * Needs app, infos, categories, isHome (and category when isHome is false) set, and a layout
     * with R.id.pager and R.id.indicator in place. Bundles are built only on the first call; later
     * calls reuse them and only rebuild the adapter and the indicator binding.
     */
    public void setData() {

        if(bundles.size() == 0) {
            for (int i = 0; i < categories.length(); i++) {
                try {
                    JSONObject cat = categories.getJSONObject(i);
                    Bundle bundle = null;
                    // The path locates this category in the tree: on the home screen it is just
                    // [i]; deeper down it is the parent's path plus i, e.g. category [2, 0] and i
                    // = 3 give [2, 0, 3].
                    if (isHome) {
                        ArrayList<Integer> path = new ArrayList<Integer>();
                        path.add(i);
                        bundle = Utility.getClass(this, cat, path);
                    } else {
                        ArrayList<Integer> path = new ArrayList<Integer>();
                        path.addAll(category);
                        path.add(i);
                        bundle = Utility.getClass(this, cat, path);
                    }
                    // Categories with no Bundle or that open an action view get no tab, so a page
                    // index can differ from the category's index. getString runs before either
                    // list is appended, so a missing name leaves both lists unchanged and aligned.
                    if(bundle != null && !bundle.get("class").equals("com.zenrinex.AppsBuilderFragmentActionView")) {
                        bundle.putBoolean("tabslide", true);
                        bundle.putInt("headerid", R.id.header);
                        names.add(cat.getString("nome"));
                        bundles.add(bundle);
                    }
                } catch(JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }

        adapter = new mFragmentPagerAdapter(getSupportFragmentManager());

        pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // Up to six pages are all kept alive around the current one (5 pages give a limit of 5);
        // from seven pages on only the direct neighbours are kept.
        if(bundles.size() < 7)  pager.setOffscreenPageLimit(bundles.size());
        else                    pager.setOffscreenPageLimit(1);

        indicator = (TabPageIndicator)findViewById(R.id.indicator);
        try {
            // A missing "style" entry throws and skips tab styling altogether; a missing
            // layoutoption or tabslide entry only passes a null tabstyle.
            JSONObject style = app.getInfos(getContext()).getJSONObject("style");
            JSONObject layoutoption = infos.optJSONObject("layoutoption");
            JSONObject tabstyle = layoutoption == null ? null : layoutoption.optJSONObject("tabslide");
            if(style != null) {
                indicator.setTabStyle(style, tabstyle);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        indicator.setViewPager(pager);
        indicator.setSlideActivity(this);
    }

    public void replaceFragment(Bundle bundle) {
        replaceFragment(bundle, indicator.getCurrentItem());
    }

    /**
     * index must be below bundles.size(); a null bundle or a negative index is ignored. Only the
     * Bundle is swapped, so the tab keeps its old title from names.
     */
    public void replaceFragment(Bundle bundle, int index) {
        if (bundle != null && index > -1) {
            bundle.putBoolean("home", true);
            bundle.putBoolean("tabslide", true);
            bundle.putInt("headerid", R.id.header);

            bundles.remove(index);
            bundles.add(index, bundle);
            // Makes getItemPosition answer POSITION_NONE, so notifyDataSetChanged drops the
            // current pages and the pager calls getItem again, which reads the new Bundle.
            adapter.replaceFragment();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Position seen at the last tabIsChanged call; -1 means it has not run yet.
     */
    protected int curr = -1;

    private FragmentActivity getContext() {
        return this;
    }

    class mFragmentPagerAdapter extends FragmentStatePagerAdapter {

        public mFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Pages are kept until replaceFragment is called.
         */
        private int replace = POSITION_UNCHANGED;

        public void replaceFragment() {
            replace = POSITION_NONE;
        }


        /**
         * Builds a fresh fragment with the page's Bundle as its arguments and records it in
         * fragments. Class.forName only checks that the name resolves; if it does not, the error
         * is printed and null is returned. A successful build restores POSITION_UNCHANGED, ending
         * a rebuild.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment f = null;
            Bundle bundle = bundles.get(position);
            try {
                f = Fragment.instantiate(getContext(), Class.forName(bundle.getString("class")).getName(), bundle);
                fragments.put(position, f);
                replace = POSITION_UNCHANGED;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return names.get(position);
        }

        @Override
        public int getCount() {
            return bundles.size();
        }

        /**
         * Every page gets the same answer, so a rebuild started by replaceFragment recreates all
         * pages, not only the replaced one.
         */
        @Override
        public int getItemPosition(Object object) {
            return replace;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }
    }
    /**
     * The first call only records the position. After that, a page whose fragment is exactly
     * AppsBuilderFragmentMap, not a subclass, is rebuilt from its own Bundle whenever it becomes
     * current.
     */
    public void tabIsChanged() {

        int currentPosition = indicator.getCurrentItem();

        if(curr != -1) {
            Object currf = fragments.get(currentPosition);
            if(currf != null) {
                try {
                    if (currf.getClass() == Class.forName("com.zenrinex.AppsBuilderFragmentMap")) {
                        replaceFragment(bundles.get(currentPosition));
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        curr = currentPosition;
    }

    /**
     * Lets the current page install its header popup; does nothing below Honeycomb or before
     * setData has set the indicator.
     */
    public void updatePopup() {
        if(indicator != null && Utility.hasHoneycomb()) {
            try {
                int currentPosition = indicator.getCurrentItem();
                Object f = fragments.get(currentPosition);
                // With no recorded fragment, getItem builds a new one, which is also stored in
                // fragments and resets the adapter's replace flag.
                if (f == null)
                    f = adapter.getItem(currentPosition);

                if (f != null) {
                    // Classes are compared exactly, so a page of any class not listed, including a
                    // subclass of these, gets no popup. Any exception from the lookup or the
                    // page's setPopupMenu is printed and swallowed.
                    if (f.getClass() == Class.forName("com.zenrinex.AppsBuilderFragmentFeed")) {
                        ((AppsBuilderFragmentFeed) f).setPopupMenu();
                    } else if (f.getClass() == Class.forName("com.zenrinex.AppsBuilderFragmentMap")) {
                        ((AppsBuilderFragmentMap) f).setPopupMenu();
                    } else if (f.getClass() == Class.forName("com.zenrinex.AppsBuilderFragmentAudio")) {
                        ((AppsBuilderFragmentAudio) f).setPopupMenu();
                    } else if (f.getClass() == Class.forName("com.zenrinex.AppsBuilderFragmentCategory")) {
                        ((AppsBuilderFragmentCategory) f).setPopupMenu();
                    } else if (f.getClass() == Class.forName("com.zenrinex.AppsBuilderFragmentWebView")) {
                        ((AppsBuilderFragmentWebView) f).setPopupMenu();
                    } else if (f.getClass() == Class.forName("com.zenrinex.AppsBuilderFragmentGallery")) {
                        ((AppsBuilderFragmentGallery) f).setPopupMenu();
                    } else if (f.getClass() == Class.forName("com.zenrinex.AppsBuilderFragmentForm")) {
                        ((AppsBuilderFragmentForm) f).setPopupMenu();
                    } else if (f.getClass() == Class.forName("com.zenrinex.AppsBuilderFragmentContact")) {
                        ((AppsBuilderFragmentContact) f).setPopupMenu();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true for each id handled here; any other id goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.facebook_logout) {
            Utility.facebookLogout(this);
            finish();
        } else if (id == R.id.logout) {
            // The activity stays open when Utility.logout returns false.
            if (Utility.logout(this)) {
                finish();
            }
        } else if (id == R.id.reload) {
            Intent i = new Intent(getBaseContext(), AppsBuilderSplash.class);
            // With CLEAR_TOP, a splash screen already in the task has the activities above it
            // closed, so the app starts over from it.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else if (id == R.id.info) {
            // This local app shadows the field and comes from getApplication, so the dialog does
            // not depend on the field being set.
            AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
            JSONObject infos = app.getInfos(this);
            try {
                // A missing or empty "info" shows "no info".
                String info = infos.optString("info");

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                if (info != null && info.length() > 0) {
                    builder.setMessage(info);
                } else {
                    builder.setMessage("no info");
                }
                AlertDialog alert = builder.create();
                alert.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    /**
     * Shows the right_btn of the given view and makes it open a popup anchored to that view's
     * title, filled by this activity's onCreateOptionsMenu. The filled menu must contain
     * facebook_logout, which is enabled only when the facebook_app string is non-empty.
     */
    public void setPopupMenu(View mView) {
        if (Utility.hasHoneycomb()) {
            ImageView right_btn = (ImageView) mView.findViewById(R.id.right_btn);
            right_btn.setVisibility(View.VISIBLE);

            final PopupMenu popupMenu = new PopupMenu(this, mView.findViewById(R.id.title));
            Menu menu = popupMenu.getMenu();
            onCreateOptionsMenu(menu);
            menu.findItem(R.id.facebook_logout).setEnabled((!TextUtils.isEmpty(getContext().getText(R.string.facebook_app))));

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Popup picks go through the same handler as the options menu.
                    return onOptionsItemSelected(item);
                }
            });

            right_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    popupMenu.show();
                }
            });
        }
    }
}
