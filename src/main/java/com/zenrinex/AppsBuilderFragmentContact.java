/*
 * Shows a contact category as a list of entries and opens a tapped entry through a view intent.
 * onCreateView looks up the category JSON from the application using the index path in the
 * "category" argument. It then sets the title, backgrounds and header, or, in tabslide mode, hides
 * this view's header and sets only backgrounds. onActivityCreated runs the auth check with a
 * handler bound to this fragment. onPrepareLayout fills the items field and attaches the adapter
 * and click listener, and onItemClick reads that same field.
 */
package com.zenrinex;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentContact extends Fragment implements AdapterView.OnItemClickListener, AppsBuilderApplication.OnPrepareLayoutListener, AppsBuilderApplication.FragmentInterface {
    private View view;
    private JSONObject infos;
    /**
     * Contact entries taken from option.values; each needs string keys "type" and "value". Stays
     * null until onPrepareLayout succeeds.
     */
    private JSONArray items;
    private AppsBuilderApplication app;

    /**
     * When true, the fragment sits inside a tab slide and uses the activity header found by
     * headerId instead of its own.
     */
    private boolean tabSlide = false ;
    private int headerId = View.NO_ID ;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.listview, container, false);
        app = (AppsBuilderApplication)getActivity().getApplication();

        // Copying into a fresh list gives getCategory an empty path when the argument is missing,
        // rather than null.
        ArrayList < Integer > category = new ArrayList < Integer > ();
        ArrayList < Integer > categoryIds = getArguments().getIntegerArrayList("category");

        Boolean isHome = getArguments().getBoolean("home", false);

        if (categoryIds != null) {
            category.addAll(categoryIds);
        }
        infos = app.getCategory(getActivity(), category);
        // Missing arguments fall back to false and 0 here, since Bundle getters return those
        // defaults.
        tabSlide = getArguments().getBoolean("tabslide");
        headerId = getArguments().getInt("headerid");

        JSONObject layoutoption = infos.optJSONObject("layoutoption");

        if (!tabSlide) {
            String title = infos.optString("nome", null);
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
            } else {
                Utility.setBackgrounds(getActivity(), view, null, "bg2", layoutoption);
            }
        }
        
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
          
        JSONObject auth = null;
        try {
            // getJSONObject throws when "pageoption" is absent, so auth stays null and
            // checkForAuth receives null.
            auth = infos.getJSONObject("pageoption").optJSONObject("auth");
        } catch (JSONException e) {
            e.printStackTrace();
        }     

        Handler handler = new AppsBuilderApplication.AuthHandler(getActivity(), this);
        Utility.checkForAuth(getActivity(), auth, handler) ;
     }

    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
        try{
            // A missing "type" or "value" key throws JSONException, so the tap is logged and
            // ignored.
            JSONObject it = items.getJSONObject(position) ;
            String type = it.getString("type") ;
            String value = it.getString("value") ;
            String url = value ;
            // Builds the URI by type: phone "555" becomes "tel:555", and a map value "Main St"
            // becomes a maps query ending "Main%20St". Any other type passes the value through
            // unchanged as the URI.
            if( type.equals("phone") ){
                url = "tel:"+value ;
            }
            else if( type.equals("sms") ){
                url = "sms:"+value ;
            }
            else if( type.equals("mail") ){
                url = "mailto:"+value ;
            }
            else if( type.equals("map") ){
                url = "http://maps.google.com/?q="+Uri.encode(value) ;
            }
            
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
        catch( JSONException e ){
            e.printStackTrace();
        }
        catch( ActivityNotFoundException e ){
            e.printStackTrace();
        }
    }
    
    @Override
    public void onPrepareLayout() {
        try {
            // If "option" or "values" is missing, the adapter setup is skipped entirely, but
            // setAdv below still runs.
            items = infos.getJSONObject("option").getJSONArray("values");
            ListView listView = (ListView) view.findViewById(android.R.id.list);
            
            JSONObject layoutoption = infos.optJSONObject("layoutoption");
            AppsBuilderAdapter feedAdapter = new AppsBuilderAdapter(getActivity(), items, layoutoption, R.layout.listitem, false); 
            
           if (layoutoption != null) {
                try {
                    String bgscheme = layoutoption.optString("bgscheme");
                    if (layoutoption.has("bgcolor")) {
                        String bgcolor = layoutoption.getString("bgcolor");
                        double opacity = layoutoption.optDouble("bgalpha", 1);
                        feedAdapter.setBgColor(Utility.getColor(bgcolor, opacity), bgscheme);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
           // Tells the adapter to read each entry's title from "name" and its description from
           // "value".
           feedAdapter.setTitleKeys("name", "feed_title") ;
           feedAdapter.setDescriptionKeys("value", "feed_desc") ;
           feedAdapter.setContactImg(true) ;
                       
           listView.setAdapter(feedAdapter);
           listView.setOnItemClickListener(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Utility.setAdv(getActivity(), view);
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Unlike onPrepareLayout, which calls setAdv unconditionally, a resume refreshes the ad
        // only when the application has ads enabled.
        if( app.isAdvEnabled() ) {
            Utility.setAdv(getActivity(), view);
        }
        // The activity-owned header is adjusted again on each resume in tabslide mode.
        if( tabSlide ) setPopupMenu() ;
    }
    
    
    @Override
    public void setPopupMenu(){
        // Contacts offer no popup menu, so the right header button is hidden in both modes.
        if( !tabSlide ){
            view.findViewById(R.id.right_btn).setVisibility(View.GONE);
        }
        else {
            // In tabslide mode the header belongs to the activity
            View header = getActivity().findViewById(headerId);
            header.findViewById(R.id.right_btn).setVisibility(View.GONE);
        }
        
    }
}
