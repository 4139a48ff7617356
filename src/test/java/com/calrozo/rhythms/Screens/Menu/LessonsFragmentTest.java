/*
 * Opens the lessons menu over the bundled catalogue and checks what its list shows. Rows are
 * grouped by level, with locked lessons marked. A favourite survives recreating the activity and
 * shows under the favourites tab. A catalogue update fetched from a local HTTP server renames a
 * lesson. Each check runs only after open has waited for rows, and reads the list through
 * shownRows.
 */
package com.calrozo.rhythms.Screens.Menu;

import static com.calrozo.rhythms.Screens.ScreenTests.find;
import static com.calrozo.rhythms.Screens.ScreenTests.importBundledCatalogue;
import static com.calrozo.rhythms.Screens.ScreenTests.shownLesson;
import static com.calrozo.rhythms.Screens.ScreenTests.shownRows;
import static com.calrozo.rhythms.Screens.ScreenTests.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.calrozo.lessons.Lessons.LessonsManager;
import com.calrozo.rhythms.Application.MainApplication;
import com.calrozo.rhythms.R;
import com.calrozo.rhythmsshared.Settings;
import com.calrozo.utils.Views.FontsCache;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;

// Tall enough for the whole bundled catalogue to be laid out at once.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class LessonsFragmentTest {

    /**
     * Sets up the activity and waits until more than one row is shown, so that checks run against
     * a filled list.
     */
    private static MenuFragmentActivity open(ActivityController<MenuFragmentActivity> controller) {
        MenuFragmentActivity menu = controller.setup().get();
        waitFor(() -> shownRows(menu.findViewById(R.id.menu_lessons_list)).size() > 1);
        return menu;
    }

    @Test
    public void showsTheBundledLessonsByLevelWithLevelTwoLockedForANewPlayer() {
        importBundledCatalogue();
        MenuFragmentActivity menu = open(Robolectric.buildActivity(MenuFragmentActivity.class));

        // Level headers appear as rows, and lessons in a level the new player has not reached
        // carry the (locked) suffix.
        assertEquals(Arrays.asList("Level 1", "First Beat", "Rock Basics", "Four on the Floor", "Funky Groove",
                        "Level 2", "Syncopated Snare (locked)", "Fast Fills (locked)"),
                shownRows(menu.findViewById(R.id.menu_lessons_list)));

        // A tab added the way linking a view pager adds one gets the layout's medium typeface.
        TabLayout tabs = menu.findViewById(R.id.menu_lessons_type_selector);
        // The tab is added unselected, as a linked pager adds its tabs; its text view must still
        // get the cached roboto_medium face.
        TabLayout.Tab added = tabs.newTab().setText("Pager");
        tabs.addTab(added, false);
        assertEquals(FontsCache.getCachedTypeface(menu, "roboto_medium"), find(added.view, TextView.class).getTypeface());
    }

    @Test
    public void aFavouriteIsKeptAcrossARestartAndListedInTheFavouritesTab() {
        importBundledCatalogue();
        ActivityController<MenuFragmentActivity> first = Robolectric.buildActivity(MenuFragmentActivity.class);
        shownLesson(open(first).findViewById(R.id.menu_lessons_list), "Rock Basics").favoritesImageView.performClick();
        // The first activity is torn down fully, so the second one must read the favourite back
        // from storage.
        first.pause().stop().destroy();

        MenuFragmentActivity menu = open(Robolectric.buildActivity(MenuFragmentActivity.class));
        ((TabLayout) menu.findViewById(R.id.menu_lessons_type_selector)).getTabAt(2).select();
        waitFor(() -> shownRows(menu.findViewById(R.id.menu_lessons_list)).size() == 1);

        assertEquals(Collections.singletonList("Rock Basics"), shownRows(menu.findViewById(R.id.menu_lessons_list)));
    }

    @Test
    public void aCatalogueUpdateChangesALessonAndTheListShowsIt() throws Exception {
        MainApplication app = importBundledCatalogue();
        JSONArray lessons = new JSONArray(asset(app, "default_lesson_config.json"));
        // Entry 1 is lesson 126; renaming it and raising its version to 2 is what the update must
        // pick up.
        lessons.getJSONObject(1).put("name", "Rock Basics II").put("version", 2);
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(server, "/lessons", lessons.toString());
        serve(server, "/presets", asset(app, "default_presets_config.json"));
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        // Both config URLs point at the local server before the menu opens and the update starts.
        Settings.LESSONS_CONFIG_FILE_URL = host + "/lessons";
        Settings.PRESETS_CONFIG_FILE_URL = host + "/presets";
        try {
            MenuFragmentActivity menu = open(Robolectric.buildActivity(MenuFragmentActivity.class));
            app.getPresetsAndLessonsConfigManager().startConfigUpdate();
            waitFor(() -> shownRows(menu.findViewById(R.id.menu_lessons_list)).contains("Rock Basics II"));
        } finally {
            // The server is stopped with no delay inside finally, so a failed wait still frees the
            // port.
            server.stop(0);
        }
        assertEquals(2, LessonsManager.getLessonById(126).getVersion());
    }

    private static String asset(MainApplication app, String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // asset as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static void serve(HttpServer server, String path, String body) {
        // Each request gets status 200 with the body's UTF-8 byte length, and closing the response
        // body ends the exchange.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }
}
