/*
 * Checks MainActivity's navigation: the app starts on the map with the action bar shown, and each
 * menu entry puts its screen in the fragment container. With no active network and the web service
 * stopped, the start screen and every menu entry give the no-internet screen instead.
 */
package com.taltelio.visor_gnss;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;

import com.taltelio.visor_gnss.fragments.AnalisisFragment;
import com.taltelio.visor_gnss.fragments.CasteresFragment;
import com.taltelio.visor_gnss.fragments.CortesFragment;
import com.taltelio.visor_gnss.fragments.MainFragment;
import com.taltelio.visor_gnss.fragments.NoInternetFragment;
import com.taltelio.visor_gnss.fragments.NtripBtFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.StandIns;

import static com.taltelio.visor_gnss.AppTestSupport.open;
import static com.taltelio.visor_gnss.AppTestSupport.screen;
import static com.taltelio.visor_gnss.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * MENU and SCREENS are parallel arrays: the entry at index i must open the screen at the same
     * index, so the two must change together. The map comes last, so the loop also proves the map
     * can be reached again after leaving it.
     */
    private static final int[] MENU = {R.id.menu_casteres, R.id.menu_cortes, R.id.menu_analisis, R.id.menu_ntrip_bt, R.id.menu_mapa};
    private static final Class<?>[] SCREENS = {CasteresFragment.class, CortesFragment.class, AnalisisFragment.class, NtripBtFragment.class, MainFragment.class};

    @Test
    public void opensOnTheMapAndTheMenuReachesEachScreen() throws Exception {
        MainActivity activity = startApp().get();
        assertTrue(screen(activity) instanceof MainFragment);
        assertTrue(activity.getSupportActionBar().isShowing());
        for (int i = 0; i < MENU.length; i++) {
            Fragment shown = open(activity, MENU[i]);
            assertEquals(SCREENS[i], shown.getClass());
        }
    }

    @Test
    public void offlineEveryScreenGivesWayToTheNoInternetScreen() throws Exception {
        // A phone with no connection: no active network and no server reachable.
        StandIns.start();
        // StandIns.start() runs first so there is a web server to stop; the finally block restarts
        // it for the tests that follow.
        StandIns.web.stop();
        try {
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Clears the active network, so the app sees no connection at all rather than only an
            // unreachable server.
            shadowOf(cm).setActiveNetworkInfo(null);
            MainActivity activity = startApp().get();
            assertTrue(screen(activity) instanceof NoInternetFragment);
            for (int menuId : MENU) {
                assertTrue(open(activity, menuId) instanceof NoInternetFragment);
            }
        } finally {
            StandIns.web.start();
        }
    }
}
