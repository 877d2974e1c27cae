/*
 * Shows a JSON array of items in one of two ways: as list rows through getView, or as a gallery or
 * grid built straight into a scroll panel by setGridLayout. setItemView turns each item's "cell"
 * object and the table-wide layoutoption into shared fields: layout params, gravity, colours and
 * margins. Callers read those fields right after the call, so it must run before each item is
 * bound, and any field it does not overwrite keeps the previous item's value. Images go through
 * AppsBuilderApplication.displayImage, and prefetch loads them early with fetchImage on
 * AsyncTasks. The JSON keys for title, description and image come from string resources, and
 * setters can replace them before views are built.
 */
package com.zenrinex;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The superclass holds no items; getCount and getView read datas directly, so the ArrayAdapter's
 * own storage stays empty.
 */
public class AppsBuilderAdapter extends ArrayAdapter<String> {
	
	private final String LOG_TAG = "AppsBuidlerAdapter";
	
	/**
	 * The layout resource inflated for each item. It also picks the gallery path in setGridLayout
	 * and the list-style defaults in setItemView.
	 */
	private int layout;
	/**
	 * setItemView rebuilds this and textParams for every item; setGridLayout and getView apply
	 * them to the image and to the text container.
	 */
	private RelativeLayout.LayoutParams imgParams;
	private RelativeLayout.LayoutParams textParams;
	private int textGravity;
	/**
	 * Margins are read from layoutoption's "cell_margin" in the order top, right, bottom, left.
	 * They keep their previous values when that array is absent.
	 */
	private int cellMarginTop;
	private int cellMarginRight;
	private int cellMarginBottom;
	private int cellMarginLeft;
	/**
	 * Cell size from setItemView: the given width, and the given height plus the top and bottom
	 * margins.
	 */
	private RelativeLayout.LayoutParams cellParams;
	private String textBgColor;
	private double textBgAlpha;
	/**
	 * Fallback cell description. It is reused for every item that has no "cell" object of its own,
	 * so it carries over from the last item that had one.
	 */
	private JSONObject cellChild;
	private String textColor;
	private double textAlpha;
	/**
	 * Cell background resolved by setItemView. Null means getView and the non-feed grid path leave
	 * the background alone.
	 */
	private String cellBgColor;
	private double cellBgAlpha;
	private RelativeLayout.LayoutParams itemParams;
	private RelativeLayout itemsContainer;
	/**
	 * Only meaningful while centerImageTextBlock is true; otherwise it may hold an earlier item's
	 * params.
	 */
	private RelativeLayout.LayoutParams itemsContainerParams;
	
	private boolean centerImageTextBlock = false; // if true the image is over the text view and the entire block is centered
		
	/**
	 * Reset to CENTER_CROP on every setItemView call and switched to CENTER_INSIDE only for
	 * "fill-resize"; only the feed grid path applies it.
	 */
	private ImageView.ScaleType imageScale = ImageView.ScaleType.CENTER_CROP;
	
	private static final int PADDING = 0; //px
	private Activity context;
	private JSONArray datas;
	/**
	 * Table-wide options. getView checks it for null, and setItemView skips cell sizing and
	 * colours when it is null.
	 */
	private JSONObject layoutoption;
	private boolean isFeeds;
	private String titlekey;
	private String titlestyle;
	private String desckey;
	private String descstyle;
	/**
	 * When true, getView builds the image path from the item's "type" instead of reading imagekey.
	 */
	private boolean contactimg;
	private String imagekey;
	private String imagesizekey;
	private boolean showImage = true;
	private String bgscheme = "";
	private int bgcolor = 0;
	private int numCols = 2;
	/**
	 * When true, getView resizes each row's image to a square taken from the item, falling back to
	 * imgdefaultsize.
	 */
	private boolean imgresizable;
	private int imgdefaultsize;
	/**
	 * The panel setGridLayout fills. Each call empties and drops the previous one first.
	 */
	protected ViewGroup scrollPanel;
	private boolean imgSetAdjustViewBounds; //whether ImageView.setAdjustViewBounds is to be called
	private AppsBuilderApplication app;
	
	/**
	 * key is the item field shown as the title; style goes to Utility.setFont. A null style skips
	 * the font call.
	 */
	public void setTitleKeys(String key, String style){
		titlekey = key;
		titlestyle = style;
	}
	
	/**
	 * Besides choosing the font, a null style makes getView skip the description view entirely.
	 */
	public void setDescriptionKeys(String key, String style){
		desckey = key;
		descstyle = style;
	}
	
	/**
	 * defaultsize is in pixels and is used when an item has no size of its own, and as the
	 * fallback image size in setItemView.
	 */
	public void setImageKey(String key, boolean resizable, int defaultsize){
		imgresizable = resizable;
		imgdefaultsize = defaultsize;
		imagekey = key;
	}
	
	public void setLayout(int layoutcode) {
		layout = layoutcode;
	}
	
	/**
	 * Reads the "thumb" field, not imagekey. Clearing the bitmap first keeps an earlier picture
	 * from showing while the new one loads; an empty URL hides the view.
	 */
	private void setImage(final ImageView image, final JSONObject elem, final int position){
		
		if (image != null && showImage) {
			image.setImageBitmap(null);

			String url = elem.optString("thumb", "");
			if (url.equals("")) {
				image.setVisibility(View.GONE);
			}
			else {
			
				((AppsBuilderApplication) context.getApplication()).displayImage(url, context, image, position, position);				
			}
		}
		else if (image != null) {
			image.setVisibility(View.GONE);
		}


	}
	
	/**
	 * Defaults come from string and dimension resources, so the key setters only need calling when
	 * an item uses other field names.
	 */
	public AppsBuilderAdapter(Activity context, JSONArray jsonArray, JSONObject layoutoption, int layout, boolean isFeeds) {
		super(context, R.layout.listitem);
		this.context = context;
		datas = jsonArray;
		this.layoutoption = layoutoption;
		this.layout = layout;
		this.contactimg = false;
		this.isFeeds = isFeeds;
		titlekey = context.getString(R.string.FEED_ITEM_TITLE_KEY);
		titlestyle = context.getString(R.string.FEED_ITEM_TITLE_STYLE);
		desckey = context.getString(R.string.FEED_ITEM_DESC_KEY);
		descstyle = context.getString(R.string.FEED_ITEM_DESC_STYLE);
		imagekey = context.getString(R.string.FEED_ITEM_IMG_KEY);
		imagesizekey = context.getString(R.string.FEED_ITEM_IMG_SIZE_KEY);
		showImage = true;
		bgscheme = "";
		bgcolor = 0;
		numCols = 2;
		// getDimensionPixelOffset converts the dimension to whole pixels, so imgdefaultsize can be
		// used directly as a layout size.
		imgdefaultsize = context.getResources().getDimensionPixelOffset(R.dimen.image_thumbnail_size);
		imgresizable = true;
		app = (AppsBuilderApplication)context.getApplication();
	}
	
	/**
	 * Arrange the created views in a grid (GridLayout)
	 */
	public void setGridLayout(Activity context, View v, String gridLayout, Object listener){
        	
		// Without an Activity there is no window to measure, so nothing is built.
		if(context == null)
			return;
		
		// Emptying the old panel keeps repeated calls from stacking a second grid on top of the
		// first.
		if (scrollPanel != null)
		{
			scrollPanel.removeAllViews();
			scrollPanel = null;
		}
		
		int ncolumn;
		int width, nrows, height, rowHeight;
		String scroll;

		DisplayMetrics metrics = new DisplayMetrics();
		// Screen width and height in pixels drive the column counts, cell widths and the height
		// cap below.
		context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

/****************************** Gallery View ********************************/
		if(layout == R.layout.galleryitem){
			
			try{
				int pad=3, img_size=90;
				// The mask keeps only the screen-size bucket. Buckets not listed keep pad 3 and
				// img_size 90.
				int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
				
				// Example: an xlarge screen 1280 px wide gives pad 10 and img_size 250, so 1280 /
				// 260 = 4 images per row.
				if(size == Configuration.SCREENLAYOUT_SIZE_XLARGE){
				
					pad = 10;
					img_size = 250;
				}
				else if(size == Configuration.SCREENLAYOUT_SIZE_LARGE){
				
					pad = 5;
					img_size = 150;
				}
				else if(size == Configuration.SCREENLAYOUT_SIZE_NORMAL || size == Configuration.SCREENLAYOUT_SIZE_SMALL){
				
					pad = 3;
					img_size = 100;
				}
				
				// it calculates the number of elements in the row
				ncolumn = metrics.widthPixels / (img_size + pad);
			
				scrollPanel = (ScrollView)v.findViewById(R.id.lowpanel);
				scrollPanel.setBackgroundColor(Color.BLACK);
		            
				// Stretching all columns spreads the images across the full width of each row.
				TableLayout tl = new TableLayout(context);
				tl.setStretchAllColumns(true);
				tl.setGravity(Gravity.CENTER);
				int column = 0, nRows = 0;
				TableRow tr =  new TableRow(context);
				LayoutInflater inflater = context.getLayoutInflater();
				for(int i=0; i<datas.length(); i++){
		        	// LinearLayout containing the element
		        	LinearLayout ll = new LinearLayout(context);
		        	ll.setGravity(Gravity.CENTER);
		        	// Only the last column gets right padding, so gaps appear between images and
		        	// at both edges without doubling.
		        	if(column == ncolumn-1){
		        		ll.setPadding(pad, pad, pad, 0);
		        	}
		        	else{
		        		ll.setPadding(pad, pad, 0, 0);
		        	}
		        	
		        	final JSONObject elem = datas.getJSONObject(i);
		        	View item = inflater.inflate(layout, ll, false);
		        	final ImageView image = (ImageView)item.findViewById(R.id.image);
		        	
		        	final int position = i;
		        	// t.run() calls run directly, so setImage executes synchronously on this
		        	// thread; no new thread is started.
		        	Thread t = new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							setImage(image, elem, position);
						}
					});
		        	
					t.run();
		        	image.setLayoutParams(new LayoutParams(img_size, img_size));
		        	
		        	item.setOnTouchListener((OnTouchListener)listener);
		        	item.setClickable(true);
		        	item.setOnClickListener((OnClickListener)listener);
		        	// The tag carries the item index, which the shared listener uses to tell items
		        	// apart.
		        	item.setTag(i);
		        	
		        	ll.addView(image);
		        	tr.addView(ll);
		        	
		        	// A row is closed when it is full or the last item is reached, and a new one
		        	// is made only if items remain. Example: 5 items with ncolumn 2 give rows of
		        	// 2, 2 and 1, so nRows is 3.
		        	if(++column>ncolumn-1 || i==datas.length()-1){
	        			tl.addView(tr);
	        			if(i!=datas.length()-1)
	        				tr = new TableRow(context);
	        			column = 0;
	        			nRows++;
	        		}
		        }
				// Example: 3 rows with img_size 100 and pad 3 give 309 px, capped at the screen
				// height minus the header's height. Before layout the header height reads 0.
				height = nRows*(img_size+pad);
				int maximum = metrics.heightPixels - context.findViewById(R.id.header).getHeight();
				if(height > maximum){
					height = maximum;
				}
					
				scrollPanel.setLayoutParams(new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.FILL_PARENT, height));
				scrollPanel.addView(tl);
			}
			catch(Exception e){
				// Any failure only logs, so the panel may be left partly filled or not added at
				// all.
				e.printStackTrace();
			}
				
		}
		else { //... not Gallery View

			// The column count is taken from the last character of gridLayout; any other ending,
			// "10" included, gives 2.
			if (gridLayout.endsWith("1")) {
				ncolumn = 1;
			}
			else if (gridLayout.endsWith("3")) {
				ncolumn = 3;
			}
			else if (gridLayout.endsWith("4")) {
				ncolumn = 4;
			}
			else if (gridLayout.endsWith("5")) {
				ncolumn = 5;
			}
			else {
				ncolumn = 2;
			}
		
		
		
			// Width is a percentage of the screen, converted to pixels at the line that scales it.
			// Example: 50 on a 1080 px screen gives 540, and 3 columns make itemWidth 180.
			width = layoutoption.optInt(context.getString(R.string.CATEGORIES_LAYOUTOPTION_WIDTH_KEY), 100);

			String strHAlign = layoutoption.optString(context.getString(R.string.CATEGORIES_LAYOUTOPTION_H_ALIGN_KEY), context.getString(R.string.CATEGORIES_LAYOUTOPTION_H_ALIGN_DEFAULT));
	        
			// A row count of 0 means every row is shown; rowHeight defaults to 80 px.
			nrows = layoutoption.optInt(context.getString(R.string.CATEGORIES_LAYOUTOPTION_ROWS_NUMBER_KEY), 0);
			String strVAlign = layoutoption.optString(context.getString(R.string.CATEGORIES_LAYOUTOPTION_V_ALIGN_KEY), context.getString(R.string.CATEGORIES_LAYOUTOPTION_V_ALIGN_DEFAULT));
			scroll = layoutoption.optString(context.getString(R.string.CATEGORIES_LAYOUTOPTION_SCROLL_KEY), context.getString(R.string.CATEGORIES_LAYOUTOPTION_SCROLL_DEFAULT));
			rowHeight = layoutoption.optInt(context.getString(R.string.CATEGORIES_LAYOUTOPTION_ROWS_HEIGHT_KEY), 80);
	    
			// 0 means all rows are showed, correct the value of scroll variable
			if(nrows<=0 && scroll.equalsIgnoreCase(context.getString(R.string.CATEGORIES_LAYOUTOPTION_SCROLL_HORIZONTAL))){
				// Horizontal paging needs a fixed row count, so without one the scroll mode falls
				// back to the default.
				scroll = context.getString(R.string.CATEGORIES_LAYOUTOPTION_SCROLL_DEFAULT);
			}
			width = width*metrics.widthPixels/100;
			int itemWidth = width/ncolumn;
			
			LinearLayout l = new LinearLayout(context);
	    
			LinearLayout ll[];
	    
			// In horizontal mode each LinearLayout is one column holding nrows items. The array
			// holds length / nrows + 1 columns: 7 items with nrows 3 give 3 columns, and an exact
			// multiple leaves the last one empty.
			if(scroll.equalsIgnoreCase("horizontal")){
				scrollPanel = (ViewPagerCompatHorizontalScrollView)v.findViewById(R.id.lowpanelH);
				scrollPanel.setPadding(0, 0, 0, 15);
		        // we have to know how many pages we have
				ll = new LinearLayout[(datas.length()/nrows)+1];
	      
				LinearLayout pageIndicator = (LinearLayout)v.findViewById(R.id.page_indicator);
				// The page indicator is as wide as the grid, sits at the bottom of the parent and
				// follows the horizontal alignment.
				android.widget.RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
				rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				if(strHAlign.equalsIgnoreCase("left")){
					rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				}
				else if(strHAlign.equalsIgnoreCase("right")){
					rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				}
				else if(strHAlign.equalsIgnoreCase("center")){
					rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
				}
				// The page count is the item count over items per page, rounded up. Example: 7
				// items with 2 columns and 3 rows give 6 per page, so 2 pages.
				pageIndicator.setLayoutParams(rl);
				((ViewPagerCompatHorizontalScrollView)scrollPanel).setPageIndicator(
						pageIndicator, 
						(datas.length()%(ncolumn*nrows) == 0 ? datas.length()/(ncolumn*nrows) : datas.length()/(ncolumn*nrows)+1));
			}
			else {			
				// In vertical mode there is one LinearLayout per column, filled row by row.
				scrollPanel = (ScrollView)v.findViewById(R.id.lowpanel);
				ll = new LinearLayout[ncolumn];
				
			}
			
			// l lays the column layouts side by side, and scrollPanel receives it once every item
			// has been placed.
			l.setOrientation(LinearLayout.HORIZONTAL);
			// LayoutParams for each column
			l.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

			for (int x=0; x<ll.length; x++)
			{
				ll[x] = new LinearLayout(context);
				ll[x].setOrientation(LinearLayout.VERTICAL);
				ll[x].setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				ll[x].setPadding(0, 0, 0, 0);
				l.addView(ll[x]);
			}

			// This local hides the field and is read from layoutoption, giving "" when absent;
			// only the feed branch uses it.
			String bgscheme = layoutoption.optString("bgscheme");
		
			try {
				for(int i=0; i<datas.length(); i++){
					// x picks the column layout and y the row. Example: vertical with 3 columns
					// puts item 4 at x 1, y 1; horizontal with nrows 3 puts it at x 1, y 1 as
					// well.
					int x=0, y=0;
					if(scroll.equalsIgnoreCase("horizontal")){
						x = i/nrows;
						y = i%nrows;
					}
					else{
						x = i%ncolumn;
						y = i/ncolumn;
					}
				
					// Only non-feed items may bring their own "cell". Feeds always use the cell
					// given through setCellChild.
					if(isFeeds == false)
						if( datas.getJSONObject(i).optJSONObject("cell") != null )
							cellChild = datas.getJSONObject(i).optJSONObject("cell");
						
					// Must run before the margin fields and params below are read, because it
					// refreshes them for this item.
					setItemView(cellChild, x, y, itemWidth, rowHeight);
					
					// The inner item is narrower than the cell by the left and right margins.
					// Example: itemWidth 180 with margins of 5 and 5 gives 170.
					itemParams = new RelativeLayout.LayoutParams(itemWidth-(cellMarginLeft+cellMarginRight), rowHeight);
					
					LayoutInflater inflater = context.getLayoutInflater();
					// Inflating with the column as parent gives the right param type without
					// attaching; the item is attached only after it is filled.
					View item = inflater.inflate(layout, ll[x], false);
					
					itemsContainer = (RelativeLayout)item.findViewById(R.id.item_container);
					
					if(isFeeds){
						
							TextView title = (TextView)item.findViewById(R.id.title);
							ImageView image = (ImageView)item.findViewById(R.id.image);	
							image.setScaleType(imageScale);

							// Feed cells take exactly itemWidth by rowHeight, so cell margins play
							// no part here.
							item.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, rowHeight));
							
							JSONObject elem = datas.getJSONObject(i);
							
							// With scheme "" or "full" every item gets the colour. "alternate"
							// colours odd rows only: vertical uses i / ncolumn, so with 2 columns
							// items 2 and 3 are coloured. Any other scheme leaves the theme
							// background.
							if(layoutoption.has("bgcolor")){
								String bgcolor = layoutoption.getString("bgcolor");
								double opacity = layoutoption.optDouble("bgalpha", 1.0);
				        		if(bgscheme.equals(""))
				        			item.setBackgroundColor(Utility.getColor(bgcolor, opacity));
				        		else if(bgscheme.equals("full"))
				        			// complete override of backgroundcolor from theme
				        			item.setBackgroundColor(Utility.getColor(bgcolor, opacity));
				        		else if(bgscheme.equals("alternate")){
				        			if(scroll.equalsIgnoreCase("vertical")){
		        						if((i/ncolumn)%2!=0)
		        							// complete override of backgroundcolor from theme
		        							item.setBackgroundColor(Utility.getColor(bgcolor, opacity));
		        						else
		        							// no overriding of backgroundcolor from theme
		        							item.setBackgroundColor(Color.TRANSPARENT);
		        					}
		        					else{
		        						if((i%nrows)%2!=0)
		        							// complete override of backgroundcolor from theme
		        							item.setBackgroundColor(Utility.getColor(bgcolor, opacity));
		        						else
		        							// no overriding of backgroundcolor from theme
		        							item.setBackgroundColor(Color.TRANSPARENT);
		        					}
				        		}
				        	}
							
				        	// hideTitle is checked on the table-wide layoutoption here, unlike
				        	// getView, which checks each item's own.
				        	if(title!=null){
								
				        		String s = elem.getString("title");
				        		
								if(s.length()!=0 && (layoutoption == null || !layoutoption.has("hideTitle"))){
									title.setGravity(textGravity);
									title.setText(s);
									Utility.setFont(context, title, "cat_title");
									title.setVisibility(View.VISIBLE);
									// FIXME --> revise the color
									title.setTextColor(context.getResources().getColor(android.R.color.white));
									title.setMinimumWidth(itemWidth);
								}
								else {
									title.setVisibility(View.GONE);
								}
								
							}
				        	
				        	// Runs even when the title is hidden. A textColor set by setItemView
				        	// replaces the white set above; a colour-parsing
				        	// IllegalArgumentException is only logged.
				        	try{
	        					title.setBackgroundColor(Utility.getColor(textBgColor, textBgAlpha));
								if(textColor != null)
									title.setTextColor(Utility.getColor(textColor, textAlpha));
	        				}
	        				catch(IllegalArgumentException iae){
	        					iae.printStackTrace();
	        				}
					
				        	// Feed items take their picture from "thumb" through setImage, not
				        	// from imagekey.
				        	setImage(image, elem, i);

						}
						else{
						
							// The keys "img", "nome" and "descrizione" are read with getString; a
							// missing one throws, which ends the loop in the outer catch and also
							// skips adding l to the panel.
							TextView title = (TextView)item.findViewById(R.id.title);
							TextView description = (TextView)item.findViewById(R.id.description);
							ImageView image = (ImageView)item.findViewById(R.id.image);
		            
							// Margins act as totals, because the inner item is centred in the
							// larger cell. Example: margins of 10 top and 4 bottom with rowHeight
							// 80 make the cell 94 tall, leaving 7 px above and below.
							item.setLayoutParams(cellParams);

							RelativeLayout itemView = (RelativeLayout)item.findViewById(R.id.item);
							
							itemParams.addRule(RelativeLayout.CENTER_IN_PARENT);
							
							itemView.setLayoutParams(itemParams);
							
							// Only top or bottom text positions set centerImageTextBlock, which
							// places the image-and-text block in the cell as a unit.
							if(centerImageTextBlock)
		        				itemsContainer.setLayoutParams(itemsContainerParams);
		        	
							if(cellBgColor != null){
		        				try{
		        					itemView.setBackgroundColor(Utility.getColor(cellBgColor, cellBgAlpha));
		        				}
		        				catch(Exception e){
		        					e.printStackTrace();
		        				}
		        			}
							
							JSONObject cat = datas.getJSONObject(i);
							// Per-item options; hideTitle here empties the title text but leaves
							// textParams unapplied.
							JSONObject catlayoutoption = cat.optJSONObject("layoutoption");
							
							image.setLayoutParams(imgParams);
							// setItemView sets this true only for the "fill-resize" style.
							image.setAdjustViewBounds(imgSetAdjustViewBounds);
							
							((AppsBuilderApplication)context.getApplication()).displayImage(cat.getString("img"), context, image, i, i);
						
					
							if(catlayoutoption!=null && catlayoutoption.has("hideTitle")){
								title.setText("");
							}
							else{
								
								// textParams place the text container relative to the image or the
								// parent, as setItemView decided.
								item.findViewById(R.id.text).setLayoutParams(textParams);
						
								title.setGravity(textGravity);
								title.setText(cat.getString("nome"));
								Utility.setFont(context, title, "cat_title");
								title.setVisibility(View.VISIBLE);
						
								String descrizione = cat.getString("descrizione");
								
								if(descrizione.length()!=0){
									description.setGravity(textGravity);
									description.setText(descrizione);
									Utility.setFont(context, description, "cat_desc");
									description.setVisibility(View.VISIBLE);
								}
								else{
									description.setVisibility(View.GONE);
								}
					
								try{
									title.setBackgroundColor(Utility.getColor(textBgColor, textBgAlpha));
									if(textColor != null)
										title.setTextColor(Utility.getColor(textColor, textAlpha));
								}
								catch(IllegalArgumentException iae){
									iae.printStackTrace();
								}
							}
						}
					
					// The listener must implement both OnTouchListener and OnClickListener; the
					// tag is the item's index.
					item.setOnTouchListener((OnTouchListener)listener);
					item.setClickable(true);
					item.setOnClickListener((OnClickListener)listener);
					item.setTag(i);
	            
					ll[x].addView(item);
				}
			
				scrollPanel.addView(l);
	      	}
	      	catch (Exception e){
	      		e.printStackTrace();
	      	}
		
			// With no fixed row count the rows are the item count over columns, rounded up.
			// Example: 7 items in 3 columns give 3 rows.
			if (nrows <= 0)
			{
				if (datas.length()%ncolumn == 0)
				{
					nrows = datas.length()/ncolumn;
				}
				else
				{
					nrows = datas.length()/ncolumn +1;
				}
			}
      		// Each row takes rowHeight plus the top and bottom cell margins.
      		int rowWithMargins = rowHeight+cellMarginTop+cellMarginBottom;
      		if(scroll.equalsIgnoreCase("horizontal")){
      			// Horizontal mode adds room for the page indicator margin.
      			height = (rowWithMargins*nrows);
				height += context.getResources().getDimensionPixelSize(R.dimen.scroll_horizontal_margin);
      		}
      		else{
      			// If the rows do not fit in the parent, the height becomes the parent height
      			// rounded down to whole rows with their margins. Example: parent 500, rowHeight 80
      			// and no margins give 480. Before layout the parent height is 0, which yields 0.
      			if((rowWithMargins*nrows) < ((View)scrollPanel.getParent()).getHeight())
      				height = (rowWithMargins*nrows);
      			else
      				height = (((View)scrollPanel.getParent()).getHeight()/rowWithMargins)*rowWithMargins;
      		}
      		// Only non-feed grids get an explicit panel size and alignment. Vertical alignment
      		// defaults to centred; an unknown horizontal value adds no rule.
      		if(!isFeeds){
					
				android.widget.RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(width, height);
				if(strVAlign.equalsIgnoreCase("bottom")){
					rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}				
				else if(strVAlign.equalsIgnoreCase("top")){
					rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}
				else {
					rl.addRule(RelativeLayout.CENTER_VERTICAL);
				}
					
				if(strHAlign.equalsIgnoreCase("left")){
					rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				}
				else if(strHAlign.equalsIgnoreCase("right")){
					rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				}
				else if(strHAlign.equalsIgnoreCase("center")){
					rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
				}
					
				scrollPanel.setLayoutParams(rl);
					
			}
		}
    
	}
	
	/**
	 * Computes one item's styling into shared fields. nColumn and nRow only pick alternating
	 * colours, and wCell and hCell only size cellParams. centerImageTextBlock is reset so no item
	 * inherits block centring.
	 */
	private void setItemView(JSONObject cell, int nColumn, int nRow, int wCell, int hCell) {
		
		centerImageTextBlock = false;
		
		// An empty object makes every lookup below return its default.
		if(cell == null)
			cell = new JSONObject();
		
		//cell
		String cellValign = "top";
		// Vertical alignment, margins, cellParams and cell colours are set only with table options
		// present; otherwise they keep the values from the previous call.
		if(layoutoption != null){
			cellValign = cell.optString("cell_valign", "top");
			JSONArray cellMargin = layoutoption.optJSONArray("cell_margin");
			if(cellMargin != null){
				try{
					// The casts need integer entries. A decimal value or fewer than four entries
					// throws and zeroes all four margins.
					cellMarginTop = (Integer)cellMargin.get(0);
					cellMarginRight = (Integer)cellMargin.get(1);
					cellMarginBottom = (Integer)cellMargin.get(2);
					cellMarginLeft = (Integer)cellMargin.get(3);
				}catch(Exception e){
					e.printStackTrace();
					cellMarginTop = 0;
					cellMarginRight = 0;
					cellMarginBottom = 0;
					cellMarginLeft = 0;
				}
			}
				
			// Example: hCell 80 with top 10 and bottom 4 gives a 94 px tall cell. getView passes
			// FILL_PARENT as wCell, so the width matches the parent.
			cellParams = new RelativeLayout.LayoutParams(wCell, hCell+cellMarginBottom+cellMarginTop);
			
			if(cellValign.equalsIgnoreCase("bottom")){
				cellParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			else if(cellValign.equalsIgnoreCase("top")){
				cellParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			else if(cellValign.equalsIgnoreCase("middle")){
				cellParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			}
				
			// List layouts ignore the cell's own background, though the colour scheme below can
			// still colour them.
			if(layout == R.layout.listitem || layout == R.layout.feedlistitem){
				
				cellBgColor = null;
				cellBgAlpha = 0.0;
			}
			else{
				cellBgColor = cell.optString("bgcolor", null);
				cellBgAlpha = cell.optDouble("bgalpha", 1.0);
			}
			
			// A missing value or "#" falls back to the scheme: the column colour first, then the
			// row colour. Example: nColumn 1 is the second column and reads the "col_even" keys.
			if(cellBgColor == null || cellBgColor.equalsIgnoreCase("#")){
				
				JSONObject colorscheme = layoutoption.optJSONObject("colorscheme");

				if(colorscheme != null){
					
					if(nColumn % 2 != 0){ //first generated column is at index 0
						cellBgColor = colorscheme.optString("col_even_bgcolor", null);
						cellBgAlpha = colorscheme.optDouble("col_even_bgalpha", 1.0);
					}
					else{
						cellBgColor = colorscheme.optString("col_odd_bgcolor", null);
						cellBgAlpha = colorscheme.optDouble("col_odd_bgalpha", 1.0);
					}
						
					if(cellBgColor == null || cellBgColor.equalsIgnoreCase("#")){
						
						if(nRow % 2 != 0){
							cellBgColor = colorscheme.optString("row_even_bgcolor", null);
							cellBgAlpha = colorscheme.optDouble("row_even_bgalpha", 1.0);
						}
						else{
							cellBgColor = colorscheme.optString("row_odd_bgcolor", null);
							cellBgAlpha = colorscheme.optDouble("row_odd_bgalpha", 1.0);
						}
					}
				}
			}
		}
		
		//children
		
		boolean overlay = true;
		String textValign, textAlign, textPosition, imgValign, imgHalign, imgStyle; //text_position -> top, bottom, left, right
		
		// List-style layouts keep the text beside the image. top and bottom become right, a
		// centred image becomes left, and overlay is off.
		if(layout == R.layout.listitem || layout == R.layout.action_list_item || layout == R.layout.feedlistitem){
			// text
			textValign = "middle";
			if(layout == R.layout.listitem || layout == R.layout.feedlistitem)
				textAlign = cell.optString("text_align", "left");
			else
				textAlign = "left";
			textPosition = cell.optString("text_position", "right");
			if(textPosition.equalsIgnoreCase("top") || textPosition.equalsIgnoreCase("bottom"))
				textPosition = "right";
			
			// image
			imgStyle = cell.optString("img_style", "default");
			imgValign = cell.optString("img_valign", "middle");
			imgHalign = cell.optString("img_halign", "left");
			if(imgHalign.equalsIgnoreCase("center"))
				imgHalign = "left";
			
			overlay = false;
		}
		else{
			// text
			textValign = cell.optString("text_valign", "middle");
			textAlign = cell.optString("text_align", "center");
			overlay = cell.optBoolean("overlay", false);
			textPosition = cell.optString("text_position", "bottom");

			// image
			imgStyle = cell.optString("img_style", "default");
			imgValign = cell.optString("img_valign", "top");
			imgHalign = cell.optString("img_halign", "center");
		}
		
		// The text background defaults to "#" with alpha 1.0, except feedgriditem, which gets a
		// grey at 0.45 alpha.
		textBgColor = cell.optString("text_bgcolor", layout == R.layout.feedgriditem ? "#AAAAAA" : "#");
		textBgAlpha = cell.optDouble("text_bgalpha", layout == R.layout.feedgriditem ? 0.45 : 1.0);
		// textColor is replaced only when the cell names one, so an earlier item's colour stays
		// for later items without "text_color".
		if(cell.has("text_color")){
			textColor = cell.optString("text_color", "#000000");
			textAlpha = cell.optDouble("text_alpha", 1.0);
		}
		
		textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// An unrecognised alignment leaves textGravity as the previous call set it.
		if(textAlign.equalsIgnoreCase("left")){
			textGravity = Gravity.LEFT;
		}
		else if(textAlign.equalsIgnoreCase("right")){
			textGravity = Gravity.RIGHT;
		}
		else if(textAlign.equalsIgnoreCase("center")){
			textGravity = Gravity.CENTER_HORIZONTAL;
		}	
		
		// Without overlay the text is placed relative to the image's id, and vertical alignment
		// applies only to side positions.
		if(!overlay){
			
			if(textPosition.equalsIgnoreCase("bottom") || textPosition.equalsIgnoreCase("top")){ //always above or always below the image
				
				if(textPosition.equalsIgnoreCase("bottom")){
					textParams.addRule(RelativeLayout.BELOW, R.id.image);
				}
				else if(textPosition.equalsIgnoreCase("top")){
					textParams.addRule(RelativeLayout.ABOVE, R.id.image);
				}
			}

			if(textPosition.equalsIgnoreCase("right") || textPosition.equalsIgnoreCase("left")){
				
				if(textPosition.equalsIgnoreCase("right")){
					textParams.addRule(RelativeLayout.RIGHT_OF, R.id.image);
				}
				else if(textPosition.equalsIgnoreCase("left")){
					textParams.addRule(RelativeLayout.LEFT_OF, R.id.image);
				}

				if(textValign.equalsIgnoreCase("top")){
					textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}
				else if(textValign.equalsIgnoreCase("middle")){
					textParams.addRule(RelativeLayout.CENTER_VERTICAL);
				}
				else if(textValign.equalsIgnoreCase("bottom")){
					textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}
			}
		}
		else{
			
			if(textValign.equalsIgnoreCase("top")){
				textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			else if(textValign.equalsIgnoreCase("middle")){
				textParams.addRule(RelativeLayout.CENTER_VERTICAL);
			}
			else if(textValign.equalsIgnoreCase("bottom")){
				textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			
		}
		
		// Reset here so only "fill-resize" turns it on; a value from setAdjustViewBounds lasts
		// only until the next call.
		imgSetAdjustViewBounds = false;
		
		// image and text must not share the same side
		if(!cell.optBoolean("overlay", false) && imgHalign.equalsIgnoreCase(textPosition)){
			if(imgHalign.equalsIgnoreCase("left"))
				imgHalign = "right";
			else if(imgHalign.equalsIgnoreCase("right"))
				imgHalign = "left";
		}
		
		// Restored each call so a "fill-resize" item does not change the scale of the items after
		// it.
		imageScale = ImageView.ScaleType.CENTER_CROP;
		
		if(imgStyle.equalsIgnoreCase("fill")){ 
			//image is scaled to match the frame
			imgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		}
		else if(imgStyle.equalsIgnoreCase("fill-resize")){ 
			//image is scaled to match the width of the frame and then its original aspect ratio is applied
			imgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Adjust-view-bounds keeps the image's aspect ratio.
			imgSetAdjustViewBounds = true;
			imageScale = ImageView.ScaleType.CENTER_INSIDE;
		}
		else{ 
			//style equal to "default" or any other value 
			int imgX, imgY;
			// Expects two integers, width then height. A missing or bad pair gives 80 px for
			// feedlistitem and imgdefaultsize for other layouts.
			JSONArray imgSize = cell.optJSONArray("imgsize");
			if(imgSize != null){
				try{
					imgX = (Integer)imgSize.get(0);
					imgY = (Integer)imgSize.get(1);
				}catch(Exception e){
					e.printStackTrace();
					imgX = layout == R.layout.feedlistitem ? 80 : imgdefaultsize;
					imgY = layout == R.layout.feedlistitem ? 80 : imgdefaultsize;
				}
			}
			else{
				imgX = layout == R.layout.feedlistitem ? 80 : imgdefaultsize;
				imgY = layout == R.layout.feedlistitem ? 80 : imgdefaultsize;
			}
			
			
			imgParams = new RelativeLayout.LayoutParams(imgX, imgY);
		}
		
		// With overlay the image is placed freely inside the cell by its own alignments, and the
		// text lies over it.
		if(overlay){ 
			
			if(imgValign.equalsIgnoreCase("bottom")){
				imgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			else if(imgValign.equalsIgnoreCase("top")){
				imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			else if(imgValign.equalsIgnoreCase("middle")){
				imgParams.addRule(RelativeLayout.CENTER_VERTICAL);
			}
			
			
			if(imgHalign.equalsIgnoreCase("left")){
				imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
			else if(imgHalign.equalsIgnoreCase("right")){
				imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
			else if(imgHalign.equalsIgnoreCase("center")){
				imgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			}
			
		}
		else{
			
			// Text above or below: the image is centred horizontally, and the whole block is
			// placed by the cell's vertical alignment, which is "top" when there are no table
			// options.
			if(textPosition.equalsIgnoreCase("top") || textPosition.equalsIgnoreCase("bottom")){
			
				centerImageTextBlock = true;
				itemsContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				imgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				if(cellValign.equalsIgnoreCase("bottom")){
					itemsContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}
				else if(cellValign.equalsIgnoreCase("top")){
					itemsContainerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}
				else if(cellValign.equalsIgnoreCase("middle")){
					itemsContainerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				}
			}
			else if(textPosition.equalsIgnoreCase("left") || textPosition.equalsIgnoreCase("right")){ 
				
				if(imgValign.equalsIgnoreCase("bottom")){
					imgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}
				else if(imgValign.equalsIgnoreCase("top")){
					imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}
				else if(imgValign.equalsIgnoreCase("middle")){
					imgParams.addRule(RelativeLayout.CENTER_VERTICAL);
				}
				

				// imgHalign is not read here; the image takes the side opposite the text.
				if(textPosition.equalsIgnoreCase("left")){
					imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				}
				else if(textPosition.equalsIgnoreCase("right")){
					imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				}
			}
		}
		
	}
	
	
	/**
	 * Only swaps the array. Views already built are not rebuilt by this call.
	 */
	public void setItems(JSONArray items) {
		datas = items;
	}
	
	/**
	 * Sets the fallback cell used by items without a "cell" object, and the only cell that feed
	 * grids use.
	 */
	public void setCellChild(JSONObject cell) {
		cellChild = cell;
	}

	public void setShowImage(boolean show) {
		showImage = show;
	}
	
	public void setBgColor(int color, String scheme) {
		bgscheme = scheme;
		bgcolor = color;
	}

	/**
	 * A null array counts as zero items: the NullPointerException is caught and logged.
	 */
	@Override
	public int getCount() {
		int count;
		try
		{
			count = datas.length();
		}
		catch (NullPointerException npe)
		{
			npe.printStackTrace();
			count = 0;
		}
		return count;
	}

	/**
	 * Each call runs setItemView with column 0, so only the "col_odd" scheme colours apply, and
	 * with row = position, so row colours alternate. wCell is FILL_PARENT and hCell is 80.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View rowView = null;
		ViewHolder holder;
		// row views are always inflated again, convertView is not reused
		if(true){
			
			LayoutInflater inflater = context.getLayoutInflater();
			
			holder = new ViewHolder();
			
			rowView = inflater.inflate(layout, parent, false);
			
			holder.title = (TextView) rowView.findViewById(R.id.title);
			if(holder.title != null && titlestyle != null){
				Utility.setFont(context, holder.title, titlestyle);
			}
			// A null description style skips the description view, so getView never fills it.
			if(descstyle != null)
				holder.description = (TextView) rowView.findViewById(R.id.description);
			else
				holder.description = null;
			if(holder.description != null && descstyle != null){
				Utility.setFont(context, holder.description, descstyle);
			}
			holder.image = (ImageView) rowView.findViewById(R.id.image);
			if(datas.optJSONObject(position).optJSONObject("cell") != null)
				cellChild = datas.optJSONObject(position).optJSONObject("cell");
			setItemView(cellChild, 0, position, LayoutParams.FILL_PARENT, 80);
			int rowMinHeight;
			if(this.layoutoption != null)
				rowMinHeight = this.layoutoption.optInt(context.getString(R.string.CATEGORIES_LAYOUTOPTION_ROWS_HEIGHT_KEY), 80);
			else
				rowMinHeight = 80;
			// The minimum height comes from the rows-height option, defaulting to 80 px.
			rowView.setMinimumHeight(rowMinHeight);
			if(!isFeeds || isFeeds){
				if(imgParams != null && holder.image != null)
					holder.image.setLayoutParams(imgParams);
				LinearLayout textItem = (LinearLayout)rowView.findViewById(R.id.text);
				
				if(cellBgColor != null){
					try{
						rowView.setBackgroundColor(Utility.getColor(cellBgColor, cellBgAlpha));
        			}
        			catch(Exception e){
        				e.printStackTrace();
        			}
				}
				if(textItem != null){
					if(textParams != null)
						textItem.setLayoutParams(textParams);
					// The title view is assumed present whenever the text container exists.
					holder.title.setGravity(textGravity);
					if(holder.description != null){
						holder.description.setGravity(textGravity);
					}
				
					try{
						if(textBgColor != null)
							holder.title.setBackgroundColor(Utility.getColor(textBgColor, textBgAlpha));
						if(textColor != null)
							holder.title.setTextColor(Utility.getColor(textColor, textAlpha));
					}
					catch(IllegalArgumentException iae){
						iae.printStackTrace();
					}
				}
			}
			
			rowView.setTag(holder);
		}
		else{
			
			holder = (ViewHolder) rowView.getTag();
		}
		
		try{
			JSONObject elem = datas.getJSONObject(position);
			
			JSONObject layoutoption = elem.optJSONObject("layoutoption");
			JSONObject pageoption = elem.optJSONObject("pageoption");
			// A clickable row consumes its own touches, which keeps the enclosing list from
			// treating them as item clicks. Every other row stays non-clickable so the list
			// handles it.
			if(pageoption != null && pageoption.has("disabled")){
				rowView.setClickable(true);
				rowView.setFocusable(true);
			}
			else{
				rowView.setClickable(false);
				rowView.setFocusable(false);
			}
			
			if(holder.title!=null){

				// Unlike the grid path, hideTitle and hideDescription are read from the item's own
				// layoutoption.
				String s = elem.getString(titlekey);
				
				if(s.length()!=0 && (layoutoption == null || !layoutoption.has("hideTitle"))){
					holder.title.setVisibility(View.VISIBLE);
					holder.title.setText(s);
				}
				else{
					holder.title.setVisibility(View.GONE);
				}
				
			}
			
			if(holder.description!=null){

				String s = elem.getString(desckey);
				
				if(s.length()!=0 && (layoutoption == null || !layoutoption.has("hideDescription"))){
					holder.description.setVisibility(View.VISIBLE);
					holder.description.setText(s);
				}
				else{
					holder.description.setVisibility(View.GONE);
				}
				
			}
			
			if(holder.image!=null && showImage){
				
				holder.image.setImageBitmap(null);
				holder.image.setAdjustViewBounds(imgSetAdjustViewBounds);
				if(imgresizable){
					int imagesize = elem.optInt(imagesizekey, imgdefaultsize);
					// These are the imgParams set above, which setItemView creates fresh per call,
					// so resizing affects only this row. Example: an item size of 120 gives a 120
					// by 120 image.
					ViewGroup.LayoutParams params = holder.image.getLayoutParams();
					params.height = imagesize;
					params.width = imagesize;
					holder.image.setLayoutParams(params);
				}
			
				final String url;
				// The path is built from the item's "type"; a missing type throws into the catch
				// below, and the row is returned only partly filled.
				if(contactimg){
					url = "/images/default/category/"+elem.getString("type")+".png";
				}
				else{
					url =	elem.optString(imagekey, "");
				}
				
				if (url.equals("")) {
					holder.image.setVisibility(View.GONE);
				}
				else{ 
					// t.run() runs the loader synchronously on the calling thread; no thread is
					// started.
					Thread t = new Thread(new Runnable() {
			            public void run() {
			            	app.displayImage(url, context, holder.image, position, position);
			        		}
					});
					
					t.run();
				}
			}
			else if(holder.image != null){
				holder.image.setVisibility(View.GONE);
			}
		}
		catch(JSONException je){
			// A missing key only logs; the row is returned with whatever was filled before the
			// failure.
			je.printStackTrace();
		}
		return rowView;

	}
	
	public void setContactImg(boolean contactImg) {
		contactimg = contactImg;
	}
	
	/**
	 * Holds the row's looked-up views; getView stores it as the row tag.
	 */
	static class ViewHolder {
		public TextView title;
		public TextView description;
		public ImageView image;
	}
	
	/**
	 * Scans at most nimg items from pos and starts a background fetch for each with an image. k
	 * counts scanned items, so items without images still use up the budget. Example: pos 10 and
	 * nimg 5 with 12 items scans only 10 and 11.
	 */
	public void prefetch(int pos, final int nimg)
	{
		int k = 0;
		for(int i = pos;(i<datas.length()) && (k<nimg); i++, k++){
			try{
				if(datas.getJSONObject(i).has(imagekey)){
					final int index = i;
					new AsyncTask<Void, Void, Void>() {
							
							@Override
							protected Void doInBackground(Void... params) {
								try{
									// datas is read again when the task runs, so if setItems
									// swapped the array meanwhile, index refers to the new one.
									app.fetchImage(datas.getJSONObject(index).getString(imagekey), context);
								}catch(JSONException e){
									e.printStackTrace();
								}
                        		return null;
							}
                    }.execute(new Void[0]);	
				}
			}
			catch(JSONException e){
				e.printStackTrace();
			}
		}
	}
	
	public void setNumColumns(int n){
		numCols = n;
	}
	
	/**
	 * setItemView overwrites this on its next call, so it holds only until another item is styled.
	 */
	public void setAdjustViewBounds(boolean adjustViewBounds) {
		imgSetAdjustViewBounds = adjustViewBounds;
	}
	

}
