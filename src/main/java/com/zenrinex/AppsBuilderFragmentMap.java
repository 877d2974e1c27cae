/*
 * Shows a map page for one category: onCreateView reads the category's settings from the
 * application and either fills in this fragment's own header or hides it in tab slide mode.
 * onActivityCreated then starts the sign-in check and adds an AppsBuilderSupportMapFragment into
 * the map container. The map's type, traffic and position are changed from the options menu or
 * from a popup menu on the header's right button. Both paths reach onOptionsItemSelected, which
 * passes the change on to the child map fragment.
 */
package com.zenrinex;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentMap extends Fragment implements AppsBuilderApplication.OnPrepareLayoutListener, AppsBuilderApplication.FragmentInterface {
	
	private final String LOG_TAG = AppsBuilderFragmentMap.class.getSimpleName();
	
	private View view;
	private AppsBuilderApplication app;
	
	private FragmentActivity fragmentActivity;
	private FragmentManager fragmentManager;
	
	private AppsBuilderSupportMapFragment supportMapFragment;
	private JSONObject infos;
	private boolean tabSlide = false;
	/**
	 * Id of the activity's shared header, which is used only in tab slide mode to find the right
	 * button and the popup's anchor.
	 */
	private int headerId = View.NO_ID;
	private boolean isHome;
		
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentActivity = getActivity();
		setHasOptionsMenu(true);
		app = (AppsBuilderApplication) fragmentActivity.getApplication();
		isHome = getArguments().getBoolean("home", false);
		tabSlide = getArguments().getBoolean("tabslide");
		// With no "headerid" argument this gives 0, not the field's starting value of View.NO_ID.
		headerId = getArguments().getInt("headerid");
		
		ArrayList<Integer> category = new ArrayList<Integer>();
		ArrayList<Integer> categoryIds = getArguments().getIntegerArrayList("category");
		isHome = getArguments().getBoolean("home", false);
		if(categoryIds != null){
			category.addAll(categoryIds);
		}
		// infos is used below with no null check, so the category must be found.
		infos = app.getCategory(fragmentActivity, category);
		
		view = inflater.inflate(R.layout.map_view, container, false);
		
		String title = infos.optString("nome", null);
		
		if(!tabSlide){
			if(title != null){
				TextView titleView = (TextView) view.findViewById(R.id.title);
				titleView.setText(title);
			}	
			// Home pages take their backgrounds from the "header" and "bg" keys, and other pages
			// take them from "header2" and "bg2".
			if(isHome)
				Utility.setBackgrounds(getActivity(), view, "header", "bg", null);
			else
				Utility.setBackgrounds(getActivity(), view, "header2", "bg2", null);
			Utility.setHeader(getActivity(), view);	
			if(isHome){
				view.findViewById(R.id.left_btn).setVisibility(View.INVISIBLE);
			}
		}
		else{
			// In tab slide mode the activity's shared header takes this header's place, so the
			// back button hidden below belongs to the activity.
			view.findViewById(R.id.header).setVisibility(View.GONE);
			if(isHome){
				Utility.setBackgrounds(getActivity(), view, null, "bg", null);
				getActivity().findViewById(R.id.left_btn).setVisibility(View.INVISIBLE);
			}
			else
				Utility.setBackgrounds(getActivity(), view, null, "bg2", null);
		}
		
		setPopupMenu();
		
		return view;
    }
	
	@Override
	public void onResume(){		
		super.onResume();
	
		// In tab slide mode the shared header menu must be rebuilt for this fragment
		if(tabSlide)
			setPopupMenu();
	}	
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) { 
        super.onActivityCreated(savedInstanceState);
        
        JSONObject auth = null;
        // A category without "pageoption" throws a JSONException, and one with a null infos throws
        // a NullPointerException. Either way auth stays null and is passed on as null.
        try{auth = infos.getJSONObject("pageoption").optJSONObject("auth");} 
        catch(NullPointerException npe){npe.printStackTrace();} 
        catch (JSONException e) {e.printStackTrace();}        
        
        setHasOptionsMenu(true);
    	    	
        Handler handler = new AppsBuilderApplication.AuthHandler(fragmentActivity, this);
        Utility.checkForAuth(fragmentActivity, auth, handler);
			
		//Loads AppsBuilderSupportMapFragment here
		supportMapFragment = new AppsBuilderSupportMapFragment();
		// The child map fragment gets this fragment's arguments, so it reads the same category
		// settings.
		supportMapFragment.setArguments(getArguments());
		fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction().add(R.id.map, supportMapFragment).commit();
    }
	
	@Override
	public void onPrepareLayout(){
	}
	
	public void setVisibility(boolean isVisible){}
	
	/**
	 * This must run after onActivityCreated, which sets both fragmentManager and
	 * supportMapFragment.
	 */
	public void removeSupportMapFragment(){
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.remove(supportMapFragment);
		fragmentTransaction.commit();
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.mapmenu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {  
		boolean result = true;
		// Handle presses on the action bar items  
	    switch (item.getItemId()) {  
	    	case R.id.satellite:
	    		supportMapFragment.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
	            break;
	        case R.id.hibrid:
	        	supportMapFragment.setMapType(GoogleMap.MAP_TYPE_HYBRID);
	            break;
	        case R.id.terrain:
	        	supportMapFragment.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
	            break;
	        case R.id.normal:
	        	supportMapFragment.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	            break;
	        case R.id.traffic:
	        	// The toggle items flip the stored flag and then apply it. For example, with
	        	// traffic off, setTraffic(true) runs and then showTraffic draws it.
	        	boolean traffic = supportMapFragment.getTraffic();
	    		supportMapFragment.setTraffic(!traffic);
	    		supportMapFragment.showTraffic();
	            break;
	        case R.id.location:
	        	boolean showPosition = supportMapFragment.getShowPosition();
		    	supportMapFragment.setShowPosition(!showPosition);
		    	supportMapFragment.showPosition();
	        	break;	        	
	        default:
	            // Ids this menu does not know fall back to the superclass's result.
	            result = super.onOptionsItemSelected(item);
	            break;
	    }  
	      
	    return result;  
	}
	
	@Override
	public void setPopupMenu(){
		// PopupMenu needs API level 11. On older versions no popup is set up and only the options
		// menu is left.
		if(Utility.hasHoneycomb()){
			final View v;
			ImageView right_btn;
			
			if(!tabSlide){
				v = view;
				right_btn = (ImageView) view.findViewById(R.id.right_btn);
				// Only this fragment's own right button gets the compass icon. The shared header's
				// button keeps its current image.
				right_btn.setImageResource(android.R.drawable.ic_menu_compass);
			}
			else{
				v = getActivity().findViewById(headerId);
				right_btn = (ImageView) v.findViewById(R.id.right_btn);
			}
			
			right_btn.setVisibility(View.VISIBLE);
			// The popup opens anchored to the title of whichever header is in use.
			final PopupMenu popupMenu = new PopupMenu(getActivity(), v.findViewById(R.id.title));
	        Menu menu = popupMenu.getMenu();
			getActivity().getMenuInflater().inflate(R.menu.mapmenu, menu);			
			// The host activity's onCreateOptionsMenu also runs on the popup's menu, so its items
			// can join the map items.
			getActivity().onCreateOptionsMenu(menu);
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// A click goes first to the host activity, which outside tab slide mode must be
					// AppsBuilderTabView. This fragment's handler then decides the return value.
					if (!tabSlide)
	  	        		((AppsBuilderTabView) getActivity()).onOptionsItemSelected(item);
	  	        	else
	  	        		((AppsBuilderFragmentActivity) getActivity()).onOptionsItemSelected(item);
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
