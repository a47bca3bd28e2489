package com.bramemex.takbiranidulfitrimp3offline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: it sets the screen's content, shows its title in the action bar and
 * hands the bar's colour to the screen once the screen is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Navigation facts that screens share. */
    public static class Helper {

        /** Whether a parent screen other than the activity itself is listed and exists. */
        public boolean isParentReachable(AndromoActivity activity, String theme) {
            for (String className : activity.getParentClassNamesArray()) {
                if (!className.equals(activity.getClass().getName())) {
                    try {
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // Not in this build.
                    }
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * The action bar's colour; foreground is the colour of the controls on it, or -1 to take the
     * bar theme's.
     */
    protected abstract void onToolbarSwatchReady(int swatchRgb, int foreground);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setTitle(titleId);
        }
    }

    /** Called when a banner whose loading was put off may load now. */
    public void onDelayedAdLoad() {
    }

    /** Ends the screen's onCreateOptionsMenu: the menu is shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSearch) {
        return super.onCreateOptionsMenu(menu);
    }
}
