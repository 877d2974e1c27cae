/*
 * Shows one page of a built app as an Activity, in one of three modes picked by the "feedType"
 * extra: a video item, a news item, or a web page. onCreate resolves the page's category, reads
 * its auth options and hands them to Utility.checkForAuth; the layout is only built when
 * onPrepareLayout later calls init with the saved state. Video and news pages show one entry of
 * the shared feed's "items" array at a time, chosen by index, which the prev/next buttons, swipes
 * and instance-state saving all move or keep. The static seekTo carries a video position across
 * activity instances and from the full-screen player.
 */
package com.zenrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import net.iharder.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as click listener for the prev/next buttons, completion listener for the video, and touch
 * listener for swipes on the web view.
 */
public class AppsBuilderWebView extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener, AppsBuilderApplication.OnPrepareLayoutListener, View.OnTouchListener {

    private final String LOG_TAG = AppsBuilderWebView.class.getSimpleName();
    private AppsBuilderVideoView videoView;
    private FrameLayout hold;
    private WebView mWebView;
    /**
     * The feed's "items" array; stays null when there is no feed, and next(), prev(), the swipe
     * checks and sharing all index into it.
     */
    private JSONArray items;
    /**
     * Position of the shown entry in items; restored in init from saved state, or else from the
     * "index" extra.
     */
    private int index;
    /**
     * Style block appended after each news item's own HTML; null when the feed has no "infos".
     */
    private String css;
    private AppsBuilderApplication app;
    /**
     * Buffering overlay for the video mode, made visible only while a video is loading.
     */
    private LinearLayout emptyView;
    private boolean isHome;
    /**
     * Set in onPrepareLayout and compared case-insensitively against "video", "news" and "web" to
     * choose the layout, the menu and the rendering path.
     */
    private String feedType;
    /**
     * Only assigned when the fixed menu is on; it wraps the chosen layout inside
     * R.layout.fixedmenuview.
     */
    private ActionsContentView viewActionsContentView;

    private Boolean isFixedMenu;
    /**
     * Kept because init runs from onPrepareLayout, after onCreate has returned.
     */
    private Bundle savedInstanceState;
    /**
     * Static playback position; -1 means none. It outlives this activity, so a recreated page
     * resumes instead of showing the thumbnail.
     */
    public static int seekTo = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init needs this later to restore index after a rotation or recreation.
        this.savedInstanceState = savedInstanceState;
        app = (AppsBuilderApplication) getApplication();
        // The category path is copied into a non-null list, so a missing extra gives an empty path
        // rather than null.
        final ArrayList<Integer> category = new ArrayList<Integer>();
        ArrayList<Integer> categoryIds = getIntent().getIntegerArrayListExtra("category");
        if (categoryIds != null)
            category.addAll(categoryIds);

        mWebView = null;
        isFixedMenu = getIntent().getBooleanExtra("fixedmenu", false);
        // Tells the application whether this page uses the fixed menu and its grid variant before
        // any layout is built.
        app.setFixedMenu(isFixedMenu, getIntent().getBooleanExtra("fixedmenu-grid", false));
        final JSONObject info = app.getCategory(this.getContext(), category);
        JSONObject auth = null;
        // optJSONObject returns null for an absent key, so a missing category or "pageoption"
        // raises the caught exception and auth stays null.
        try {
            auth = info.optJSONObject("pageoption").optJSONObject("auth");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }


        if (app.noLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // No content view is set here; the page is laid out only once onPrepareLayout runs after
        // the auth step.
        Handler handler = new AppsBuilderApplication.AuthHandler(this.getContext());
        Utility.checkForAuth(this.getContext(), auth, handler);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // init reads this back, so rotating keeps the same item instead of the one first passed in
        // the intent.
        outState.putInt("index", index);
    }

    private Activity getContext() {
        return this;
    }

    /**
     * Attaches the swipe handler in onTouch to the web view. The video layout has none, so there
     * it does nothing.
     */
    private void setToolbar(){
        if (mWebView != null)
            mWebView.setOnTouchListener(this);
    }



    /**
     * Builds the UI for feedType, fills the header and backgrounds, then loads content; a feedType
     * other than the three known ones only sets the fixed menu and ads.
     */
    private void init(Bundle savedInstanceState) {
        final AppsBuilderApplication app = (AppsBuilderApplication) getApplication();

        String title = null;

        if (feedType.equalsIgnoreCase("video")) {
            // The plain layout is set first; with the fixed menu it is replaced by the wrapper,
            // which hosts the same layout so the ids below still resolve.
            setContentView(R.layout.videoview);
            if (isFixedMenu) {
                setContentView(R.layout.fixedmenuview);
                viewActionsContentView = (ActionsContentView) findViewById(R.id.contenuto);
                viewActionsContentView.setLayout(R.layout.videoview);
            }
            final TextView t = (TextView) findViewById(R.id.title);
            title = getIntent().getStringExtra("title");
            if (title != null)
                t.setText(title);

            // Saved state wins, then the "index" extra, then 0.
            if (savedInstanceState == null) {
                index = getIntent().getIntExtra("index", 0);
            } else {
                index = savedInstanceState.getInt("index", getIntent().getIntExtra("index", 0));
            }
            JSONObject feed = app.getFeed();
            try {
                // A null feed leaves items null; a feed without "items" keeps its previous value,
                // which is null on the first build.
                items = feed.getJSONArray("items");
            } catch (NullPointerException e1) {
                e1.printStackTrace();
                items = null;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Utility.setBackgrounds(this, "header2", "bg2", null);
            Utility.setHeader(this);

            getContext().findViewById(R.id.right_btn).setVisibility(View.INVISIBLE);
            isHome = getIntent().getBooleanExtra("home", false);
            if (isHome) {
                findViewById(R.id.left_btn).setVisibility(View.INVISIBLE);
            }

            // The progress layout is added into the android.R.id.empty container and hidden until
            // playback is requested, with its text set to white on black.
            emptyView = (LinearLayout) getLayoutInflater().inflate(
                    R.layout.progress_dialog,
                    (ViewGroup) findViewById(android.R.id.empty), false);
            ViewGroup root = (ViewGroup) findViewById(android.R.id.empty);
            root.addView(emptyView);
            emptyView.setBackgroundColor(getResources().getColor(
                    android.R.color.black));
            TextView loading = (TextView) findViewById(R.id.message);
            loading.setTextColor(Color.WHITE);
            loading.setText("Buffering...");
            emptyView.setVisibility(View.INVISIBLE);

            // Renders the restored index.
            show(index);

		} else if (feedType.equalsIgnoreCase("news")) {
            setContentView(R.layout.newsview);
            if (isFixedMenu) {
                setContentView(R.layout.fixedmenuview);
                viewActionsContentView = (ActionsContentView) findViewById(R.id.contenuto);
                viewActionsContentView.setLayout(R.layout.newsview);
            }
            // Only the news and web modes have a WebView; in video mode mWebView stays null, so
            // setToolbar attaches nothing there.
            mWebView = (WebView) findViewById(R.id.content);
            final TextView t = (TextView) findViewById(R.id.title);
            title = getIntent().getStringExtra("title");
            if (title != null)
                t.setText(title);

            if (savedInstanceState == null) {
                index = getIntent().getIntExtra("index", 0);
            } else {
                index = savedInstanceState.getInt("index",
                        getIntent().getIntExtra("index", 0));
            }

            // When "descrizione" is passed, that HTML is shown as it is and neither the feed items
            // nor the menu are used.
            String html = getIntent().getStringExtra("descrizione");

        if (html != null) {

            mWebView.loadDataWithBaseURL("", html, "text/html", "utf-8", null);

            Utility.setBackgrounds(this, "header2", "bg2", null);
            Utility.setHeader(this);

            getContext().findViewById(R.id.right_btn).setVisibility(View.INVISIBLE);

        } else {

            // The category is looked up again here because onCreate's lookup was a local value.
            JSONObject option = null;

            final ArrayList<Integer> category = new ArrayList<Integer>();
            ArrayList<Integer> categoryIds = getIntent().getIntegerArrayListExtra(
                    "category");
            if (categoryIds != null)
                category.addAll(categoryIds);
            JSONObject info = app.getCategory(this.getContext(), category);

            if (info != null)
                option = info.optJSONObject("option");

            if (option != null) {
                final boolean backbtn_for_webview = option.optBoolean(
                        "backbtn_for_webview", false);
                // With "backbtn_for_webview" on and history present, back goes back in the page;
                // otherwise back closes the activity. Both cases consume the key, while other keys
                // pass through.
                mWebView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean handled = false;
                        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                            if (mWebView.canGoBack() && backbtn_for_webview) {
                                mWebView.goBack();
                                handled = true;
                            } else {
                                getContext().finish();
                                handled = true;
                            }
                        }
                        return handled;
                    }
                });
            }

            JSONObject feed = app.getFeed();
            try {
                // A null feed throws NullPointerException and a missing "items" or "infos" throws
                // JSONException; both leave items and css null.
                try {
                    items = feed.getJSONArray("items");
                    JSONObject infos = feed.getJSONObject("infos");
                    css = "<style type='text/css'>"
                            + infos.optString("css") + "</style>";
                } catch (NullPointerException e1) {
                    items = null;
                    css = null;
                    e1.printStackTrace();
                }
            } catch (JSONException e) {
                items = null;
                css = null;
                e.printStackTrace();
            }

            Utility.setBackgrounds(this, "header2", "bg2", null);
            Utility.setWebViewOptions(this.getContext(), this.getContext(),
                    mWebView);
            Utility.setHeader(this);

            // On Honeycomb and later the right header button opens the same news menu as a popup,
            // and its clicks go through onOptionsItemSelected, so sharing behaves the same either
            // way.
            if (Utility.hasHoneycomb()) {
                final ImageView right_btn = (ImageView) findViewById(R.id.right_btn);

                final PopupMenu popupMenu = new PopupMenu(this,
                        findViewById(R.id.title));
                getMenuInflater().inflate(R.menu.newsmenu, popupMenu.getMenu());
                popupMenu
                        .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                return onOptionsItemSelected(item);
                            }
                        });
                right_btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        popupMenu.show();
                    }
                });
            }
            // The touch listener only goes on in this branch of the news mode, where swiping
            // between items applies.
            setToolbar();
            show(index);
        }
        } else if (feedType.equalsIgnoreCase("web")) {
            setContentView(R.layout.webview);
            if (isFixedMenu) {
                setContentView(R.layout.fixedmenuview);
                viewActionsContentView = (ActionsContentView) findViewById(R.id.contenuto);
                viewActionsContentView.setLayout(R.layout.webview);
            }
            mWebView = (WebView) findViewById(R.id.content);
            final TextView t = (TextView) findViewById(R.id.title);

            // The web mode takes its title, options and layout options from the category, then
            // loads the first source that applies: the "url" extra, a "site" option's url, or the
            // option's "txt".
            final ArrayList<Integer> category = new ArrayList<Integer>();
            ArrayList<Integer> categoryIds = getIntent().getIntegerArrayListExtra(
                    "category");
            isHome = getIntent().getBooleanExtra("home", false);
            if (categoryIds != null)
                category.addAll(categoryIds);
            String surl = getIntent().getStringExtra("url");

            JSONObject option  = null;
            JSONObject layoutoption = null;

            JSONObject infos = app.getCategory(getContext(), category);
            if (infos != null) {
                // Defaults to an empty title when the category has no "nome".
                title = infos.optString("nome","");
                option = infos.optJSONObject("option");
                layoutoption = infos.optJSONObject("layoutoption");
            }


            if (option != null && option.optString("type").equalsIgnoreCase("site")) {
                final boolean backbtn_for_webview = option.optBoolean(
                        "backbtn_for_webview", false);
                // Unlike the news mode, back with no history to return to is left unhandled, so
                // the default back behaviour applies.
                mWebView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean handled = false;
                        if ((keyCode == KeyEvent.KEYCODE_BACK)
                                && mWebView.canGoBack() && backbtn_for_webview) {
                            mWebView.goBack();
                            handled = true;
                        }
                        return handled;
                    }
                });
            }


            Utility.setWebViewOptions(this, this, mWebView);


            if (surl != null) {

                String url = surl;
                // A relative path is prefixed with the base URL, e.g. "page.html" becomes baseurl
                // + "/page.html"; anything starting "http", including "https", is left as it is.
                if (!url.equalsIgnoreCase("")) {
                    if (!url.startsWith("http")) {
                        url = getString(R.string.baseurl) + "/" + url;
                    }
                    // The intent title replaces the category title; when the extra is absent,
                    // title becomes null and the header text is left unset.
                    title = getIntent().getStringExtra("title");

                    // With the "cache" extra the page is fetched by Utility.getUrlContent on a
                    // background thread and loaded as HTML against the base URL, so relative links
                    // still resolve.
                    if (!getIntent().getBooleanExtra("cache", false)) {
                        mWebView.loadUrl(url);
                    } else {
                        AsyncTask task = new AsyncTask<String, Void, String>() {
                            protected String doInBackground(String... params) {
                                return Utility.getUrlContent(AppsBuilderWebView.this,
                                        params[0]);
                            }

                            @Override
                            protected void onPostExecute(String data) {

                                mWebView.loadDataWithBaseURL(
                                        getString(R.string.baseurl), data,
                                        "text/html", "utf-8", null);
                            }

                        };
                        // Only the first element is read by doInBackground.
                        task.execute(new String[]{url, null, null});
                    }
                }
            } else if (option != null
                    && option.optString("type").equals("site")) {
                String url = option.optString("url");


                if (url != null && !url.equalsIgnoreCase("")) {
                    // Without "cache" a relative url is prefixed as above; with it, the url is
                    // passed to getUrlContent unchanged.
                    if (!option.optBoolean("cache")) {
                        if (!url.startsWith("http"))
                            url = getString(R.string.baseurl) + "/" + url;
                        mWebView.loadUrl(url);
                    } else {
                        AsyncTask task = new AsyncTask<String, Void, String>() {
                            protected String doInBackground(String... params) {
                                return Utility.getUrlContent(
                                        AppsBuilderWebView.this, params[0]);
                            }

                            @Override
                            protected void onPostExecute(String data) {
                                mWebView.loadDataWithBaseURL(
                                        getString(R.string.baseurl), data,
                                        "text/html", "utf-8", null);
                            }

                        };
                        task.execute(new String[]{url, null, null});
                    }
                }

            } else if (option != null) {
                // The "txt" option holds Base64 text; if decoding fails, the raw string is shown
                // instead.
                String content = option.optString("txt");
                try {
                    content = new String(Base64.decode(content));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Pages with a video element are only loaded after the user confirms the warning;
                // cancelling the dialog leaves the page empty.
                if (content.contains("</video>")) {
                    final String content2 = content;
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getContext());
                    builder.setTitle("Info:");
                    builder.setMessage("This page contains videos that may not work properly in your device.");
                    builder.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    mWebView.setBackgroundColor(Color.TRANSPARENT);
                                    mWebView.loadDataWithBaseURL(
                                            getString(R.string.baseurl),
                                            content2, "text/html", "utf-8",
                                            null);
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    mWebView.setBackgroundColor(Color.TRANSPARENT);
                    mWebView.loadDataWithBaseURL(getString(R.string.baseurl), content,
                            "text/html", "utf-8", null);
                }
            }
            if (title != null) {
                t.setText(title);
            }
            // Drops the history so the back handler does not return to earlier pages.
            mWebView.clearHistory();
            // The home page gets the "header"/"bg" backgrounds; other pages get "header2"/"bg2",
            // each with the category's layout options.
            if (isHome)
                Utility.setBackgrounds(this, "header", "bg", layoutoption);
            else
                Utility.setBackgrounds(this, "header2", "bg2", layoutoption);
            Utility.setHeader(this);

            getContext().findViewById(R.id.right_btn).setVisibility(View.INVISIBLE);
        }

        if (isFixedMenu) {
            // Runs once for every mode after the content layout is in place.
            Utility.setFixedMenu(this.getContext(), viewActionsContentView);
        }

        Utility.setAdv(this);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;

        // Only news pages have an options menu; returning false shows none for the others.
        if (feedType.equalsIgnoreCase("news")) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.newsmenu, menu);
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // Shares the current item's title and link as plain text; any failure, such as no items or
        // a missing key, is printed and the item still counts as handled.
        if (item.getItemId() == R.id.share) {
            try {
                String title = items.getJSONObject(index).getString(
                        "title");
                String link = items.getJSONObject(index).getString("link");

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        "Look this: " + title);
                sharingIntent
                        .putExtra(android.content.Intent.EXTRA_TEXT, link);
                startActivity(Intent.createChooser(sharingIntent, "Share using " + getString(R.string.app_name)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Renders the item at the given index for the current feed type. An index with no item (no
     * feed, or one restored past its items) shows nothing.
     */
    private void show(int index) {

        if (feedType.equalsIgnoreCase("video")) {
            // The buffering overlay starts hidden on every render and only appears once playback
            // is asked for.
            emptyView.setVisibility(View.INVISIBLE);

            JSONObject item = null;

            hold = (FrameLayout) findViewById(R.id.holderplay);


            // On failure item stays null; the listeners below are still set before the early
            // return.
            try {
                item = items.getJSONObject(index);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            final ImageView thumb = (ImageView) findViewById(R.id.thumb);

            videoView = (AppsBuilderVideoView) findViewById(R.id.video);
            // The video view is hidden until the player is prepared.
            videoView.setVisibility(View.GONE);

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    videoView.setVisibility(View.VISIBLE);

                    setToolbar();

                    // The saved position is handed to the video view's static seekTo just before
                    // playback starts.
                    if (seekTo != -1) {
                        AppsBuilderVideoView.seekTo = seekTo;
                    }
                    videoView.start();
                    hold.setVisibility(View.INVISIBLE);
                    emptyView.setVisibility(View.INVISIBLE);
                }
            });

            // At the end of playback onCompletion resets the player and renders the same item
            // again.
            videoView.setOnCompletionListener(this);

            if (item == null)
                return;
            final String html = item.optString("content");
            // With no saved position, the thumbnail is loaded in the background and playback waits
            // for a tap on it; with one, buffering starts at once.
            if (seekTo == -1) {
                hold.setVisibility(View.VISIBLE);

                AsyncTask task = new AsyncTask<String, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(String... params) {
                        return app.getImage(
                                AppsBuilderWebView.this, params[0]
                        );
                    }

                    @Override
                    protected void onPostExecute(Bitmap b) {
                        thumb.setAdjustViewBounds(true);

                        thumb.setImageBitmap(b);
                    }
                };
                task.execute(new String[]{item.optString("thumb")});


                thumb.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        emptyView.setVisibility(View.VISIBLE);
                        hold.setVisibility(View.INVISIBLE);
                        videoView.setVisibility(View.VISIBLE);
                        videoView.setVideoLink(html);
                    }
                });
            } else {
                emptyView.setVisibility(View.VISIBLE);
                hold.setVisibility(View.INVISIBLE);
                videoView.setVideoLink(html);
            }
        } else {

            JSONObject item = null;
            try {
                mWebView.clearHistory();

                item = items.getJSONObject(index);
                // An item whose "show" is "content" and whose content is non-empty is rendered as
                // HTML plus css; otherwise its "link" is loaded, e.g.
                // {"show":"content","content":""} loads the link.
                if (item.getString("show").equals("content")
                        && item.optString("content").length() > 0) {
                    StringBuilder content = new StringBuilder(item.getString("content"));
                    content.append(css);

                    mWebView.loadDataWithBaseURL(getString(R.string.baseurl),
                            content.toString(), "text/html", "utf-8", null);

                } else {
                    mWebView.loadUrl(item.getString("link"));
                }
                mWebView.clearHistory();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void onClick(View v) {
        // Only views tagged "next" or "prev" act; stopping playback and clearing seekTo makes the
        // next item start from its thumbnail.
        final String tag = (String) v.getTag();
        if (tag.equals("next")) {
            if (videoView != null) {
                videoView.stopPlayback();
                seekTo = -1;
            }
            next();
        } else if (tag.equals("prev")) {
            if (videoView != null) {
                videoView.stopPlayback();
                seekTo = -1;
            }
            prev();
        }
    }

    private void next() {

        // Bounds-checked: with 5 items, index 4 stays at 4.
        if ((index + 1) < items.length()) {
            index++;
            show(index);
        }

    }

    private void prev() {

        // At index 0 nothing happens.
        if (index - 1 >= 0) {
            index--;
            show(index);
        }
    }


    /**
     * Toggles the fixed menu between its actions panel and the page content.
     */
    public void onActionsButtonClick(View view) {
        if (viewActionsContentView.isActionsShown()) {
            viewActionsContentView.showContent();
        } else {
            viewActionsContentView.showActions();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result for request code 3 closes this page as well.
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
        }

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player is reset before the item is shown again, which brings back the thumbnail when
        // seekTo is -1.
        mp.reset();
        show(index);
    }

    @Override
    public void onPrepareLayout() {
        // Entry point for building the layout; feedType must be read before init, which branches
        // on it.
        feedType = getIntent().getStringExtra("feedType");
        init(savedInstanceState);
    }

    @Override
    public void onStop() {
        // Resets the application's dialog counter each time the page leaves the screen.
        AppsBuilderApplication.dialogCountReset();
        super.onStop();
    }

    @Override
    public void onDestroy() {

        // The position is saved only while playing, so a paused video keeps whatever value was
        // saved earlier. feedType is null when the page closes before onPrepareLayout (failed
        // sign-in).
        if ("video".equalsIgnoreCase(feedType) && videoView.isPlaying()) {
            seekTo = videoView.getCurrentPosition();

        }
        super.onDestroy();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Ads are attached again when returning to the page, but only if they are enabled.
        if (app.isAdvEnabled()) {
            Utility.setAdv(this);
        }
    }

    @Override
    public void onResume() {
        // Takes over the position left by the full-screen player, if it saved one, and clears it
        // there, before the base class resumes.
        int tmpSeek = AppsBuilderFullScreenVideoView.seekTo;
        if (tmpSeek != -1) {
            seekTo = tmpSeek;
            AppsBuilderFullScreenVideoView.seekTo = -1;
        }
        super.onResume();
    }


    /**
     * Time and x position of the last ACTION_DOWN, compared on ACTION_UP to detect a swipe.
     */
    long startTime = 0;
    float touch = 0;

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                startTime = System.currentTimeMillis();
                touch = event.getX();
                break;
            }

            case MotionEvent.ACTION_UP: {
                // E.g. down at x=300 and up at x=220 after 150 ms: under 200 ms and 300-220=80 >
                // 50, so a left swipe moves to the next item.
                long clickDuration = System.currentTimeMillis() - startTime;
                // a short horizontal swipe moves to the next or previous item
                if (clickDuration < 200) {
                    if ((touch - event.getX()) > 50) {
                        Animation outAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);


                        outAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                next();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        outAnim.setDuration(250);

                        // The slide animation only starts when a next item exists, and next() runs
                        // when it ends, so no animation plays at the last item.
                        if (index < items.length() - 1) {
                            v.startAnimation(outAnim);
                        }

                    } else if ((event.getX() - touch) > 50) {

                        Animation outAnim = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
                        outAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                prev();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        outAnim.setDuration(250);


                        // Likewise the previous item is shown only after the slide, and not at
                        // index 0.
                        if (index > 0) {
                            v.startAnimation(outAnim);
                        }

                    }

                }
                break;
            }
        }
        // Returning false lets the web view still scroll and follow links on the same touches.
        return false;
    }
}
