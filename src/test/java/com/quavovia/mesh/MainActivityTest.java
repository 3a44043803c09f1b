/*
 * Drives MainActivity, the player list screen, under Robolectric against the local chat server,
 * with Peer clients playing the other players. open builds the activity and waits until its list
 * has loaded. position, row and shownPhoto then find a player's entry in whichever adapter the
 * list currently holds. The tests cover the list, naming, the profile photo, points, search, the
 * new-message filter, groups, opening chats and the helper. tearDown clears static state through
 * App.reset so the next test starts empty.
 */
package com.quavovia.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.quavovia.chatgods.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ActivityController<MainActivity> controller;
    MainActivity a;
    String me;

    @Before
    public void setUp() throws Exception {
        App.ensureServer();
        me = Installation.id(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        App.reset();
    }

    void open() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        // mainProgress goes away once the list request has been answered.
        App.waitFor(() -> a.findViewById(R.id.mainProgress).getVisibility() == View.GONE);
    }

    ListView list() {
        return a.findViewById(R.id.topList);
    }

    /** The list position of pid's row, -1 when it is not listed. */
    int position(String pid) {
        ListView l = list();
        for (int n = 0; n < l.getAdapter().getCount(); n++) {
            if (((PlayerItem)l.getAdapter().getItem(n)).pid.equals(pid)) {
                return n;
            }
        }
        return -1;
    }

    View row(String pid) {
        int n = position(pid);
        // Builds a fresh row view from the adapter. This works for rows scrolled off screen, but
        // it is not the view being displayed.
        return n < 0 ? null : list().getAdapter().getView(n, null, list());
    }

    /** The photo that the list's on-screen row for pid shows. */
    Drawable shownPhoto(String pid) {
        // Uses the row actually on screen. List children start at the first visible position, so a
        // row three below it is child 3. The result is null when the row is off screen or not
        // listed.
        View v = list().getChildAt(position(pid) - list().getFirstVisiblePosition());
        return v == null ? null : ((ImageView)v.findViewById(R.id.profilePhoto)).getDrawable();
    }

    String text(View v, int id) {
        return ((TextView)v.findViewById(id)).getText().toString();
    }

    String helper() {
        return text(a.getWindow().getDecorView(), R.id.helper_text);
    }

    @Test
    public void topListShowsPlayersAndKeepsItemsWhenUnchanged() throws Exception {
        try (Peer alice = new Peer("Alice")) {
            // Said before opening, so the first list already holds Alice's last message.
            alice.say(me, "hello");
            open();
            View row = row(alice.pid);
            assertEquals("Alice", text(row, R.id.profileName));
            assertEquals("hello", text(row, R.id.lastMessage));
            assertEquals("1 ap", text(row, R.id.top_coins));
            PlayerItem first = MainActivity.list.get(0);
            // Showing the progress again lets the wait below tell when the refresh after resume
            // has finished.
            a.findViewById(R.id.mainProgress).setVisibility(View.VISIBLE);
            controller.pause().resume();
            App.waitFor(() -> a.findViewById(R.id.mainProgress).getVisibility() == View.GONE);
            // An unchanged list keeps its PlayerItem objects instead of replacing them.
            assertSame(first, MainActivity.list.get(0));
        }
    }

    @Test
    public void nameIsShownStoredAndSent() throws Exception {
        open();
        assertEquals("Chat Gods", a.getActionBar().getTitle());
        EditText et = a.findViewById(R.id.profileNameEdit);
        // A name of only blanks is refused: the editor stays open and the helper still asks for a
        // name.
        et.setText("  ");
        et.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.VISIBLE, et.getVisibility());
        assertEquals("Set your name", helper());
        et.setText("Zeus");
        et.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Zeus", text(a.getWindow().getDecorView(), R.id.profileName));
        assertEquals(View.GONE, et.getVisibility());
        // Accepting the name stores it and moves the helper on to the selfie step.
        assertEquals("Zeus", MeshApplication.store.getName());
        assertEquals("Take a selfie", helper());
        try (Peer p = new Peer("Hera")) {
            // A lower-case search from another player finds the name, which shows the server has
            // it.
            p.send("{\"search\": \"zeus\"}");
            JSONArray found = p.next("main", "toplist").getJSONArray("d");
            assertEquals(me, found.getJSONObject(0).getString("pid"));
        }
    }

    @Test
    public void profilePhotoIsTakenShownStoredAndUploaded() throws Exception {
        // The name is stored before opening, so the activity starts as it would for a player who
        // already has one.
        new Store(RuntimeEnvironment.getApplication()).set("name", "Zeus");
        try (Peer p = new Peer("Hera")) {
            // The peer uploads its photo under its own id before the list loads, so its row has a
            // photo to fetch.
            p.send(new JSONObject().put("upload", p.pid).put("typeTag", "/photo ").put("b64", Device.jpegBase64()).toString());
            open();
            // First the download reaches the cache file, then the row swaps its placeholder for
            // the photo.
            App.waitFor(() -> new File(ImageDownloadQueue.getImageCacheFile(a, p.pid)).exists());
            App.waitFor(() -> {
                Drawable d = shownPhoto(p.pid);
                return d != null && d.getIntrinsicWidth() == 640;  // the photo, not the 64-pixel dummy
            });

            a.findViewById(R.id.profilePhoto).performClick();
            // Tapping your own photo starts the camera with request code 1, and takePhoto writes a
            // JPEG to its output file.
            Intent camera = Device.takePhoto(a, 1);
            shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
            // The profile keeps the path of the camera file, and the application holds the decoded
            // bitmap.
            assertEquals(ImageRequest.mCurrentPhotoPath, MeshApplication.store.getProfile());
            assertNotNull(MeshApplication.instance.profileBitmap);
            assertEquals("Tap the blue blob", helper());
            // The upload runs in the background, so the peer asks for the photo again on every
            // round until the answer includes it.
            App.waitFor(() -> {
                p.send(new JSONObject().put("dl", new JSONArray().put(me)).toString());
                return p.next("image", "data").getJSONObject("res").has(me);
            });
        }
    }

    @Test
    public void pointsFromServerAreShownAndExplained() throws Exception {
        open();
        // After a message is sent, the point total from the server is shown in the header and kept
        // in the store as coins.
        NetOps.sendTo("nobody", "hi", "1");
        App.waitFor(() -> text(a.getWindow().getDecorView(), R.id.profileCoins).equals("1 ap"));
        assertEquals("1", MeshApplication.store.get("coins"));
        a.findViewById(R.id.profileCoins).performClick();
        // Tapping the total shows a toast that explains the points.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("These are your Astral Points."));
    }

    @Test
    public void searchShowsMatchesOrNothingFoundAndClearsBack() throws Exception {
        try (Peer p = new Peer("Athena")) {
            open();
            SearchView search = (SearchView)shadowOf(a).getOptionsMenu().findItem(R.id.action_search).getActionView();
            // Setting the query without submitting still runs the search; "then" matches the name
            // Athena.
            search.setQuery("then", false);
            App.waitFor(() -> list().getAdapter() == MainActivity.adapterSearch && MainActivity.listSearch.size() == 1);
            assertEquals(p.pid, MainActivity.listSearch.get(0).pid);
            search.setQuery("nobody like this", false);
            App.waitFor(() -> a.findViewById(R.id.searchHintLayout).getVisibility() == View.VISIBLE);
            // When nothing matches, the hint repeats the query.
            assertEquals("Nothing found with 'nobody like this'", text(a.getWindow().getDecorView(), R.id.searchHint));
            search.setQuery("", false);
            // Clearing the query puts the main adapter back at once, with no wait.
            assertSame(MainActivity.adapter, list().getAdapter());
        }
    }

    @Test
    public void newMessageMarksUnreadAndFilters() throws Exception {
        try (Peer p = new Peer("Apollo")) {
            open();
            shadowOf(a).getOptionsMenu();
            shadowOf(a).clickMenuItem(R.id.action_newmessages);
            // With nothing unread, the filter answers with a toast.
            assertEquals("No new messages", ShadowToast.getTextOfLatestToast());
            p.say(me, "ping");
            // The incoming message adds Apollo to the new-messages list.
            App.waitFor(() -> MainActivity.listNewMessages.size() == 1);
            assertEquals(View.VISIBLE, row(p.pid).findViewById(R.id.top_greendot).getVisibility());
            // The menu icon becomes the green dot while something is unread, and its selected form
            // while the filter is on.
            assertEquals(R.drawable.greendot, shadowOf(a.miNewMessages.getIcon()).getCreatedFromResId());
            shadowOf(a).clickMenuItem(R.id.action_newmessages);
            assertSame(MainActivity.adapterNewMessages, list().getAdapter());
            assertEquals(R.drawable.greendot_selected, shadowOf(a.miNewMessages.getIcon()).getCreatedFromResId());
            // A second click turns the filter off.
            shadowOf(a).clickMenuItem(R.id.action_newmessages);
            assertSame(MainActivity.adapter, list().getAdapter());
        }
    }

    @Test
    public void addGroupCreatesItAndOpensItsChat() throws Exception {
        open();
        shadowOf(a).clickMenuItem(R.id.action_addgroup);
        // Waits, since the dialog may appear only after the main looper has run.
        App.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog d = (AlertDialog)ShadowDialog.getLatestDialog();
        // The name field is made in code without an id, so it is found by its type.
        Device.find(d.getWindow().getDecorView(), EditText.class).setText("Olympus");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The chat is started some time after the click, so the test waits for it.
        App.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals("Creating group...", ShadowToast.getTextOfLatestToast());
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // Group ids start with group:.
        assertTrue(chat.getStringExtra(MainActivity.EXTRA_PID).startsWith("group:"));
    }

    @Test
    public void tappingAPlayerOpensTheChatAndYourselfSaysSo() throws Exception {
        try (Peer p = new Peer("Ares")) {
            open();
            ListView l = list();
            for (int n = 0; n < l.getAdapter().getCount(); n++) {
                // Clicks every row: your own row only shows a toast, and any other row opens its
                // chat.
                l.performItemClick(null, n, n);
            }
            assertEquals("Yes! This is you!", ShadowToast.getTextOfLatestToast());
            Intent chat = shadowOf(a).getNextStartedActivity();
            assertEquals(p.pid, chat.getStringExtra(MainActivity.EXTRA_PID));
            // Only the peer's row started an activity, so your own row opened none.
            assertEquals(null, shadowOf(a).getNextStartedActivity());
        }
    }

    @Test
    public void closingTheHelperHidesItsStepForGood() throws Exception {
        open();
        a.getWindow().getDecorView().findViewById(R.id.helperClose).performClick();
        assertEquals(View.GONE, a.getWindow().getDecorView().findViewById(R.id.helperRoot).getVisibility());
        // The closed state outlives the activity, so a new one starts with the helper hidden.
        controller.pause().stop().destroy();
        open();
        assertEquals(View.GONE, a.getWindow().getDecorView().findViewById(R.id.helperRoot).getVisibility());
    }
}
