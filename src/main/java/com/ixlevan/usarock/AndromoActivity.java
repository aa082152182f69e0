package com.ixlevan.usarock;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the station screens. It sets the screen's content view through the
 * {@link #setContentView()} hook, sets up the toolbar that the layout holds, shows the Up arrow
 * when the parent screen (the first class in {@link #getParentClassNamesArray()} other than this
 * one) can be started, and returns there on Up. After the screen is created it colours the screen
 * through {@link #onToolbarSwatchReady(int, int)} and asks for the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether the parent screen of an activity can be reached, for example when the Up arrow
     * of the toolbar is pressed. The answer is kept per activity class, so one checker can be
     * shared by every instance of a screen.
     */
    public static class ParentChecker {
        private final Map<String, Boolean> reachable = new HashMap<String, Boolean>();

        /**
         * Returns true when the activity names a parent screen that is declared in this package.
         * The navigation style ("material": Up in the toolbar) is the only one there is, so it
         * does not change the answer.
         */
        public boolean isReachable(Activity activity, String navStyle) {
            String key = activity.getClass().getName();
            Boolean result = reachable.get(key);
            if (result == null) {
                result = Boolean.FALSE;
                String parent = activity instanceof AndromoActivity
                        ? ((AndromoActivity) activity).getParentClassName() : null;
                if (parent != null) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                        result = Boolean.TRUE;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not declared: no Up arrow.
                    }
                }
                reachable.put(key, result);
            }
            return result;
        }
    }

    /**
     * A checker asked through {@link #resolve(Activity, String)}.
     */
    public static class ParentResolver extends ParentChecker {

        /**
         * Resolves the parent screen of the activity; true when it can be started.
         */
        public boolean resolve(Activity activity, String navStyle) {
            return isReachable(activity, navStyle);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkState.init(this);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        handler.post(delayedAdLoad);
    }

    /**
     * Runs after the screen's own onCreate, so the controls it inflated can take the colours of
     * the toolbar theme: its toolbar colour as background and the text colour that reads on it.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int style = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (style != 0) {
            int background = ThemeUtils.getThemedContext(this, style);
            onToolbarSwatchReady(background, ThemeUtils.getTextColor(background));
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Up returns to the parent screen: an instance already in the task is brought back with the
     * screens above it closed, otherwise a new one is started.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent();
            intent.setClassName(this, getParentClassName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes the options menu a screen has inflated with {@code inflater}. The base adds no items
     * of its own; the menu is shown unless {@code hideMenu} is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }

    /**
     * Sets the title shown in the toolbar.
     */
    protected void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    /**
     * Called once after the screen is created, to load ads late. The base loads none.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Returns the first class of {@link #getParentClassNamesArray()} that is not this screen, or
     * null when there is none.
     */
    private String getParentClassName() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                if (name != null && name.length() > 0 && !name.equals(getClass().getName())) {
                    return name;
                }
            }
        }
        return null;
    }

    /** Sets the screen's content view; called by onCreate. */
    protected abstract void setContentView();

    /** The class names from this screen to the entry point; the first other one is the parent. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the Up arrow is shown and leads to the parent. */
    protected abstract boolean isParentReachable();

    /** Whether the base sets up the toolbar of the layout. */
    protected abstract boolean isToolbarEnabled();

    /** Whether this screen shows one item of a list screen. */
    protected abstract boolean isDetailActivity();

    /** Whether the screen colours the window itself; otherwise the theme's colours stay. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The screen's title for analytics, which nothing here sends. */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's kind for analytics, which nothing here sends. */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Gives the toolbar colours: {@code background} for the controls, {@code foreground} for
     * their icons and text. -1 means no colour.
     */
    protected abstract void onToolbarSwatchReady(int background, int foreground);
}
