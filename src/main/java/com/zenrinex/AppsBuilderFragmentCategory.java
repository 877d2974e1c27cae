package com.zenrinex;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * - Questa classe si occupa di visualizzare la lista delle sottocategorie
 * 
 * - This class shows the list of subcategories
 * */
public class AppsBuilderFragmentCategory extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener, AppsBuilderApplication.OnPrepareLayoutListener, AppsBuilderApplication.FragmentInterface {
    private final String LOG_TAG = "AppsBuilderFragmentCategory ";
    
    private AppsBuilderApplication app;
    private View view;
    private JSONObject infos;
    private ArrayList < Integer > category;
    private JSONArray categories;
    private JSONObject layoutoption;
    private JSONObject feed;
    private String layout;
    private AppsBuilderAdapter adapter;
    private String title;
    private boolean isHome;
    private boolean tabSlide = false ;
    private int headerId = View.NO_ID ;
    private LinearLayout emptyView;
    private ProgressBar progressBar;
    private TextView progressMessage;
    
    public AppsBuilderFragmentCategory() {
        tabSlide = false;
        headerId = View.NO_ID;
    }

    /**
     * 
     * - Crea la vista e imposta titoli, sfondi e intestazioni, introducendo i dati della categoria
     * 
     * - Creates the view and sets titles, backgrounds and headers entering the category data
     * */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (AppsBuilderApplication)getActivity().getApplication();
        

        isHome = getArguments().getBoolean("home", false);
        category = new ArrayList < Integer > ();
        ArrayList < Integer > categoryIds = getArguments().getIntegerArrayList("category");
        if (categoryIds != null) {
            category.addAll(categoryIds);
        }
        // The category is looked up by its path of positions, built one position per level by
        // categoryClick; an empty path is passed when the argument is missing.
        infos = app.getCategory(getContext(), category);
        tabSlide = getArguments().getBoolean("tabslide");
        headerId = getArguments().getInt("headerid");

        title = infos.optString("nome", null);
        layout = infos.optString("layout", null);
        layoutoption = infos.optJSONObject("layoutoption");
        
        // get default layout
        String glayout = app.getInfos(getContext()).optString("layout", "list");
        
        // default layout is list; a lowpanel default becomes list
        if( layout == null ){
            if( glayout.startsWith("lowpanel")){
                layout = "list";
            }
            else {
                layout = glayout;
            }
        }
        
        
        setLayout(inflater, container);

        if (!tabSlide) {
            if (title != null) {            
                TextView t = (TextView) view.findViewById(R.id.title);
                t.setText(title);
            }

            if (isHome) {
                Utility.setBackgrounds(getActivity(), view, "header", "bg", layoutoption);
            } else {
                Utility.setBackgrounds(getActivity(), view, "header2", "bg2", layoutoption);
            }
            
            Utility.setHeader(getActivity(), view);

            
            if (isHome) {
                view.findViewById(R.id.left_btn).setVisibility(View.INVISIBLE);
            }
        } else {
            view.findViewById(R.id.header).setVisibility(View.GONE);

            if (isHome) {
                Utility.setBackgrounds(getActivity(), view, null, "bg", layoutoption);
                
                // On the home the back button of the activity header is hidden
                getContext().findViewById(R.id.left_btn).setVisibility(View.INVISIBLE);
            } else {
                Utility.setBackgrounds(getActivity(), view, "header2", "bg2", layoutoption);
            }
        }
        setPopupMenu() ;
        
        if (title != null) {            
            TextView t = (TextView) view.findViewById(R.id.title);
            t.setText(title);
        }
        
        return view;
    }

    /**
     * Callback invoked when the activity's onCreate() method has completed. 
     * */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // This callback is called only when the activity has completed its own execution 
        // of Activity.onCreate(), and therefore is a good place to place some initial set-up.
        
        JSONObject auth = null;
        try {
            // Without a "pageoption" object, auth stays null and checkForAuth is still called with
            // it.
            auth = infos.getJSONObject("pageoption").optJSONObject("auth");
        } catch (JSONException e) {
            e.printStackTrace();
        }
       

        setHasOptionsMenu(true);
        Handler handler = new AppsBuilderApplication.AuthHandler(getContext(), this);
        Utility.checkForAuth(getActivity(), auth, handler) ;
    }
    
    /**
     * 
     * - Shows the right header button, which opens a popup with the options menu
     * */
    @Override
    public void setPopupMenu(){
            
            
        // Below Honeycomb no popup is wired and the right button keeps its layout visibility.
        if(Utility.hasHoneycomb()){
            final ImageView right_btn;
            View mView ;
            if( !tabSlide ){
                mView = view ;
                right_btn = (ImageView) view.findViewById(R.id.right_btn);
            }
            else {
                // In tab-slide mode the header lives in the activity layout and is looked up by
                // the id passed in the "headerid" argument.
                View header = getActivity().findViewById(headerId);
                right_btn = (ImageView) header.findViewById(R.id.right_btn);
                // It seems to be necessary to pass the view of the title instead of the whole header
                mView = header ;
            }
            
            right_btn.setVisibility(View.VISIBLE);
            
            // PopupMenu requires api 11
            final PopupMenu popupMenu = new PopupMenu(getActivity(), 
                    mView.findViewById(R.id.title));
            
            // The popup is filled by the activity's own options menu, so it shows the same entries
            // as the activity menu.
            getActivity().onCreateOptionsMenu(popupMenu.getMenu()) ;
            
            // register item click
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                                     @Override
                                                     public boolean onMenuItemClick(MenuItem item) {
                                                         if( !tabSlide ){        
                                                             ((AppsBuilderTabView)getActivity()).onOptionsItemSelected(item);
                                                         }
                                                         else {
                                                             ((AppsBuilderFragmentActivity) getActivity()).onOptionsItemSelected(item);
                                                         }

                                                         // The click goes to the hosting activity first, and
                                                         // the fragment's own result is returned. Outside
                                                         // tabSlide a host other than AppsBuilderTabView
                                                         // throws ClassCastException.
                                                         return AppsBuilderFragmentCategory.this.onOptionsItemSelected(item) ;
                                                     }
            });



            // register popupmenu click (show menu)
            right_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    popupMenu.show();
                    }
                    });
        }
            
        
    }

    /**
     * 
     *  - Imposta il layout (lista/griglia) della categoria
     *  
     *  - Set the layout (list/grid) of the category
     * */
    protected void setLayout( LayoutInflater inflater, ViewGroup container ){
        
        // Fall back to list1 when the layout options do not allow a plain list
        if (layout.startsWith("list") && !Utility.checkForLayoutList(layoutoption)) {
            // A plain list layout that the options do not allow becomes "list1", which setLayout
            // and setData then build through the grid path, using the list item layout.
            layout = "list1";
        }

        if( layout.startsWith("lowpanel")){
            // lowpanelview.xml andrà a contenere la griglia
            view = inflater.inflate(R.layout.lowpanelview, container, false);
            
            // The parent is passed so the inflated view gets matching layout params. attachToRoot
            // is false, so the view is added exactly once by addView.
            emptyView = (LinearLayout) getActivity().getLayoutInflater().
                    inflate(R.layout.progress_dialog, 
                            (ViewGroup) view.findViewById(android.R.id.empty), false);
            
            ViewGroup root = (ViewGroup) view.findViewById(android.R.id.empty) ;
            root.addView(emptyView);
        }
        else if( layout.startsWith("grid") || layout.equalsIgnoreCase("list1")){
            // lowpanelview.xml andrà a contenere la griglia
            view = inflater.inflate(R.layout.lowpanelview, container, false);
            
            emptyView = (LinearLayout) getActivity().getLayoutInflater().
                    inflate(R.layout.progress_dialog, 
                            (ViewGroup) view.findViewById(android.R.id.empty), false);
            
            ViewGroup root = (ViewGroup) view.findViewById(android.R.id.empty) ;
            root.addView(emptyView);


        }
        else {
            // listview.xml andrà a contenere la lista
            view = inflater.inflate(R.layout.listview, container, false);
            ListView listView = (ListView) view.findViewById(android.R.id.list);
            listView.setOnItemClickListener(this);
            
            // categories is normally still null here, because onPrepareLayout loads it later.
            // setData hands the items to this same adapter through setItems.
            adapter = new AppsBuilderAdapter(getActivity(), categories, layoutoption, R.layout.listitem, false); 
                    
            if (layoutoption != null) {
                try {
                    String bgscheme = layoutoption.optString("bgscheme");
                    if (layoutoption.has("bgcolor")) {
                        String bgcolor = layoutoption.getString("bgcolor");
                        double opacity = layoutoption.optDouble("bgalpha", 1);
                        adapter.setBgColor(Utility.getColor(bgcolor, opacity), bgscheme);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            emptyView = (LinearLayout) getActivity().getLayoutInflater().
                    inflate(R.layout.progress_dialog, 
                            (ViewGroup) view.findViewById(R.id.items), false);
            
            ViewGroup root = (ViewGroup) view.findViewById(R.id.items) ;
            root.addView(emptyView);
            // The ListView shows this view whenever its adapter is null or empty.
            listView.setEmptyView(emptyView) ;
        }

        progressBar = (ProgressBar) emptyView.findViewById(android.R.id.progress) ;
        // Chooses the dark spinner drawable when getForeGroundColorBasedOnBGBrightness returns 0,
        // and the normal one otherwise.
        if( Utility.getForeGroundColorBasedOnBGBrightness(getActivity()) == 0 ){
            progressBar.setIndeterminateDrawable(getResources().
                    getDrawable(R.drawable.progress_medium_holo_dark));
        }
        else {
            progressBar.setIndeterminateDrawable(getResources().
                    getDrawable(R.drawable.progress_medium_holo));
        }
        progressMessage = (TextView) emptyView.findViewById(R.id.message) ;
    }

    /**
     * Assegna i dati al layout (adapter) indicato
     * 
     * Set the data to layout (adapter) show
     * 
     * */
    public  void setData(){
        
        // categories must be non-null here. Only a non-empty array shows the content; an empty one
        // keeps the empty view visible with the spinner hidden and a message.
        if( categories.length() > 0 ){
            Utility.showContentOrLoadingIndicator(getContext(), view.findViewById(R.id.items), emptyView);
        }
        else {
            emptyView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            progressMessage.setText("Item empty...");
        }
        
        // Grid-style layouts get a fresh adapter each time, created with no items. setGridLayout
        // receives this fragment as click and touch listener for the generated cells.
        if( layout.startsWith("lowpanel") ){
            // The adapter builds the grid of items
            adapter = new AppsBuilderAdapter(getActivity(), null, layoutoption, R.layout.lowpanelitem, false); 
            adapter.setItems(categories);
            adapter.setGridLayout(getActivity(), view, layout, this);      
        }
        else if( layout.startsWith("grid") || layout.equalsIgnoreCase("list1")){
            // The adapter is created here to build the grid with the chosen item layout

            if( layout.startsWith("grid") ){
                adapter = new AppsBuilderAdapter(getActivity(), null, layoutoption, R.layout.lowpanelitem, false); 
            }
            else {
                adapter = new AppsBuilderAdapter(getActivity(), null, layoutoption, R.layout.listitem, false); 
            }
            adapter.setItems(categories);
            adapter.setGridLayout(getActivity(), view, layout, this);
        }
        else {      
            ListView listView = (ListView) view.findViewById(android.R.id.list);
            listView.setOnItemClickListener(this);
            // The list path reuses the adapter built in setLayout, so its background colour
            // settings are kept and only the items are supplied here.
            adapter.setItems(categories);

            listView.setAdapter(adapter);
        }
    }
    
    /**
     * 
     * Checks two type of applications: normal and tabslide.
     * For the first the selected item is opened inside TabView
     * For the second the selected item is opened as a new activity
     * 
     * 
     * Controlla due tipi di app: normali e quelle a slitta.
     * Per le prime apre l'elemento all'interno di TabView.
     * Per le seconde apre l'elemento come nuova activity.
     * 
     * 
     * @param position is relative of the position of the item's child
     * */
    public void categoryClick(int position){

        if (!tabSlide) {
            // non è a schede slide
            // is not tabslide
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

            // Clono l'arraylist delle categorie
            // Clone the array list of categories
            ArrayList < Integer > cat = (ArrayList < Integer > ) category.clone();
            
            // Aggiungo la subcategory selezionata
            // Add subcategory selected
            cat.add(position);

            try {
                JSONObject elem = categories.getJSONObject(position);

                // Carico dinamicamente la classe da aprire,
                // sia una sottocategoria che la risposta di un feed

                // Dynamically loads the class to open,
                // either a sub-Category or the reply of a feed

                Bundle bundle = Utility.getClass(getActivity(), elem, cat);

                if (bundle.getBoolean("tabslide", false)) {
                    // È un nuovo TabSlide.

                    // It is a new TabSlide.
                    ft.detach(AppsBuilderFragmentCategory.this);

                    ft.addToBackStack(null);

                    ( (AppsBuilderTabView) getActivity()).prepareTabSlide( bundle );
                    
                } else {
                    Fragment fragment =  null;
                    Class< ? > fragmentClass = null;

                    try {
                        try {
                            fragmentClass = Class.forName(bundle.getString("class"));
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                        fragment = (Fragment)fragmentClass.newInstance() ;
                    } catch (java.lang.InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }

                    // I set fragment's arguments
                    fragment.setArguments(bundle);
                    ft.replace(R.id.realtabcontent, fragment);
                    ft.addToBackStack(null);
                        
                }
                ft.commit();
                // Runs the committed transaction now instead of on a later pass of the main loop.
                getActivity().getSupportFragmentManager().executePendingTransactions();
                
            } catch (NullPointerException e) {
                // If a fragment could not be created, setArguments throws here, and the click ends
                // without committing the transaction.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }            
        } else {

            // È una schermata schede slide: l'elemento viene aperto con un intent.

            // It's a Tab Slide screen: the item is opened with an intent.

            // Clono l'arraylist delle categorie
            ArrayList < Integer > cat = (ArrayList < Integer > ) category.clone();
            
            // Aggiungo la subcategory selezionata
            cat.add(position);


            try{
                JSONObject elem = categories.getJSONObject(position) ;
                Intent i = Utility.getIntent(getActivity(), elem, cat) ;


                // Maps and forms have no activity: the tap does nothing.
                if (i != null) startActivity(i) ;

            }
            catch( JSONException e ){
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
        categoryClick(position) ;
    }

    @Override
    public void onClick(View v) {
        // Grid cells report their item position through the tag. It must be an Integer, because a
        // null tag fails on unboxing.
        int position = (Integer) v.getTag();
        categoryClick(position) ;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if ((event.getAction() & MotionEvent.ACTION_DOWN) <= 0 && (event.getAction() & MotionEvent.ACTION_POINTER_DOWN) <= 0) {
            if(Utility.hasHoneycomb()) v.setAlpha(0.4f);
        } else if (Utility.hasHoneycomb()) {
            v.setAlpha(1f);
        }
        v.invalidate();
        // Returning false lets the touch continue to the click handling.
        return false;
    }

    private Activity getContext() {
        return getActivity();
    }

    
    @Override
    public void onResume() {
        super.onResume();
        
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Show this fragment
        ft.show(this);
        ft.commit();
       
        // In tabslide mode the header belongs to the activity, so the popup menu is set again here
        if( tabSlide ) setPopupMenu() ; 
    }

    
    @Override
    public void onPause(){
        super.onPause();


        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Hide this fragment
        ft.hide(this);
        ft.commit();
    }

    @Override
    public void onPrepareLayout() {

        try {
            
            // The home of a non-tab app reads "categories". Other pages read "child", unless their
            // option describes an xml feed.
            if ( isHome && !app.isTab()) {
                categories = infos.getJSONArray("categories");
                // The no-op task defers setData until after onPrepareLayout returns, running it on
                // the UI thread in onPostExecute.
                new SimulateDownloadTask().execute();
            } else {
                
                boolean isFeeds = false ;
                JSONObject option = infos.optJSONObject("option");
                
                if( option != null ){
                    String type = option.optString("type", null) ;
                    if( type != null ){
                        // Only type "xml" together with urltype "feeds" downloads a feed. Any
                        // other option falls back to the static children.
                        if( type.equals("xml") && option.optString("urltype").equals("feeds") ){
                            isFeeds = true ;
                        }
                    }
                }

                if (isFeeds) {
                    new DownloadTask().execute(option.getString("url"));
                } else {
                    categories = infos.getJSONArray("child");
                    new SimulateDownloadTask().execute();
                }
            } 
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private class SimulateDownloadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... args) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if( result ) setData();
        }

    }   


    /**
     * 
     * 
     *  - Task asincrono per il download di feed.
     *  
     *  - Asynchronous task for downloading feeds.
     * */
    private class DownloadTask extends AsyncTask< String, Integer, JSONArray > {
        @Override
        protected JSONArray doInBackground( String... urls) {
            // categories is cleared before the download, so a failed download leaves it empty when
            // setData runs, which then shows "Item empty...".
            categories = new JSONArray();
            JSONArray items = null;
            try {
                
                feed = JSONManager.getFeed(getContext(), infos, Utility.getLocation(getContext()));
                categories = feed.getJSONArray("items");
                // The downloaded items are handed to the application together with this category
                // path.
                app.addTree(getActivity(), category, categories);
                items = categories;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return items;
        }

        @Override
        protected void onPostExecute(JSONArray items) {
            setData() ;
        }
    }
}
