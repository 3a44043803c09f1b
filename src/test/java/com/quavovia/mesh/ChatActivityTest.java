/*
 * Drives ChatActivity under Robolectric against the local chat server, with a second connected
 * player, Hermes, as the other side of each chat. open builds the activity for one partner id and
 * waits until its history has loaded. After that, msgs and last read the message rows on screen,
 * and send types into the message box and presses send. Each test acts on the screen or through
 * the peer and checks the other end. tearDown closes the peer and clears the app's static state
 * through App.reset.
 */
package com.quavovia.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavovia.chatgods.R;

import java.io.File;
import java.io.FileOutputStream;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    ActivityController<ChatActivity> controller;
    ChatActivity a;
    String me;
    Peer peer;

    @Before
    public void setUp() throws Exception {
        // Starts the server unless one is already listening, and installs the media-store provider
        // that the photo tests use.
        App.ensureServer();
        // The app's own player id, which stays the same for the installation; the peer addresses
        // its messages to it.
        me = Installation.id(RuntimeEnvironment.getApplication());
        peer = new Peer("Hermes");
    }

    @After
    public void tearDown() throws Exception {
        peer.close();
        App.reset();
    }

    void open(String with) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra(MainActivity.EXTRA_PID, with);
        controller = Robolectric.buildActivity(ChatActivity.class, i).setup();
        a = controller.get();
        // msgsProgress goes away once the history request has been answered, so the rows are
        // complete from here on.
        App.waitFor(() -> a.findViewById(R.id.msgsProgress).getVisibility() == View.GONE);
    }

    LinearLayout msgs() {
        return a.findViewById(R.id.msgs);
    }

    ChatActivity.MessageView last() {
        // Null when no row is shown, since getChildAt(-1) returns null.
        return (ChatActivity.MessageView)msgs().getChildAt(msgs().getChildCount() - 1);
    }

    static String text(View v, int id) {
        return ((TextView)v.findViewById(id)).getText().toString();
    }

    void send(String s) {
        ((EditText)a.findViewById(R.id.message)).setText(s);
        // Goes through the button's click handler, as a user's tap would.
        a.findViewById(R.id.bSend).performClick();
    }

    @Test
    public void openShowsHistoryBySideAndLeavingMarksItSeen() throws Exception {
        peer.say(me, "hi");
        // Sent by this app, so it appears on the sender's side of the history.
        NetOps.sendTo(peer.pid, "hello", "x");
        open(peer.pid);
        assertEquals(2, msgs().getChildCount());
        View theirs = msgs().getChildAt(0), mine = msgs().getChildAt(1);
        assertEquals("hi", text(theirs, R.id.mil_message));
        // The time shows hours and two-digit minutes, for example 9:05.
        assertTrue(text(theirs, R.id.mil_time).matches("\\d+:\\d\\d"));
        assertEquals("hello", text(mine, R.id.mir_message));
        PlayerItem item = new PlayerItem();
        item.pid = item.lastFrom = peer.pid;
        // Taking lastTs from the row on screen makes the item match this exact message.
        item.lastTs = Long.parseLong(((ChatActivity.MessageView)theirs).ts);
        // Resetting the seen time after opening makes the next check depend on pause alone. With 0
        // stored the message counts as new; once pause stores its time, it no longer does.
        MeshApplication.store.markChatSeen(peer.pid, 0);
        assertTrue(item.hasNewMessages());
        controller.pause();
        assertFalse(item.hasNewMessages());
    }

    @Test
    public void sendShowsSendingUntilConfirmedAndIgnoresARepeat() throws Exception {
        open(peer.pid);
        assertEquals("Send a message for one Astral Point.", text(a.getWindow().getDecorView(), R.id.chatHelperText));
        send("hey there");
        // The time field holds Sending... until the server confirms the message.
        assertEquals("Sending...", text(last(), R.id.mir_time));
        // After the first message, the helper moves on to its next step.
        assertEquals("Send a photo for ten Astral Points.", text(a.getWindow().getDecorView(), R.id.chatHelperText));
        App.waitFor(() -> !text(last(), R.id.mir_time).equals("Sending..."));
        assertEquals("hey there", peer.next("msg", "recv").getString("m"));
        send("hey there");
        // Sending the same text again adds no row.
        assertEquals(1, msgs().getChildCount());
        // Quotes and a backslash have to reach the peer unchanged through the JSON the app sends.
        send("say \"hi\" \\o/");
        assertEquals("say \"hi\" \\o/", peer.next("msg", "recv").getString("m"));
    }

    @Test
    public void receivedMessagesShowAndGroupOnesOpenTheWriter() throws Exception {
        open(peer.pid);
        peer.say(me, "yo");
        App.waitFor(() -> msgs().getChildCount() == 1);
        assertEquals("yo", text(last(), R.id.mil_message));
        // The new-message broadcast is limited to the app's own package.
        Intent shown = shadowOf(a.getApplication()).getBroadcastIntents().stream()
                .filter(b -> MainActivity.BROADCAST_MSG.equals(b.getAction())).findFirst().get();
        assertEquals(a.getPackageName(), shown.getPackage());
        controller.pause().stop().destroy();

        peer.send("{\"createGroup\": \"Olympus\"}");
        String group = peer.next("main", "createGroup").getString("groupId");
        Robolectric.buildActivity(MainActivity.class).setup();
        App.waitFor(() -> !MainActivity.list.isEmpty());
        open(group);
        peer.say(group, "all hail");
        App.waitFor(() -> msgs().getChildCount() == 1);
        // Messages in a group are shown with the writer's name in front.
        assertEquals("Hermes: all hail", text(last(), R.id.mil_message));
        // Tapping a group message opens a chat with the person who wrote it.
        last().performClick();
        Intent writer = shadowOf(a).getNextStartedActivity();
        assertEquals(peer.pid, writer.getStringExtra(MainActivity.EXTRA_PID));
    }

    @Test
    public void photosFromCameraAndGalleryAreScaledUploadedAndSent() throws Exception {
        open(peer.pid);
        a.findViewById(R.id.bPhoto).performClick();
        // Device.takePhoto writes a 640x480 JPEG to the file the camera intent named, and returns
        // that intent as the result.
        shadowOf(a).receiveResult(Device.takePhoto(a, 1), Activity.RESULT_OK, null);
        // The photo is shown at 320 pixels wide, scaled down from its 640-pixel width.
        assertEquals(320, ((BitmapDrawable)last().getImage().getDrawable()).getBitmap().getWidth());
        String m = peer.next("msg", "recv").getString("m");
        // A photo message carries the photo tag, then the uploader's id and an underscore.
        assertTrue(m.startsWith(ChatActivity.TAG_PHOTO + me + "_"));

        a.findViewById(R.id.bGallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The gallery picker uses request code 291, which differs from the camera's 1.
        assertEquals(291, pick.requestCode);
        // Written to the cache dir so that the picked Uri is a plain file the app can read.
        File picked = new File(a.getCacheDir(), "picked.jpg");
        try (FileOutputStream f = new FileOutputStream(picked)) {
            f.write(Device.jpeg());
        }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // A second row appears for the gallery photo.
        App.waitFor(() -> msgs().getChildCount() == 2);
        assertTrue(peer.next("msg", "recv").getString("m").startsWith(ChatActivity.TAG_PHOTO));
    }

    @Test
    public void aPartnersPhotoIsDownloadedShownAndOpensFullScreen() throws Exception {
        open(peer.pid);
        // The peer uploads pic1 first, so the app can download it when the /photo message refers
        // to it.
        peer.send(new JSONObject().put("upload", "pic1").put("typeTag", "/photo ").put("b64", Device.jpegBase64()).toString());
        peer.say(me, "/photo pic1");
        // The row counts as shown only once it exists and its download has set a drawable.
        App.waitFor(() -> msgs().getChildCount() == 1 && last().getImage() != null && last().getImage().getDrawable() != null);
        last().getImage().performClick();
        ImageView full = a.getWindow().getDecorView().findViewById(R.id.fsImage);
        // The full-screen view shows the very same drawable object, not a reloaded copy.
        assertSame(last().getImage().getDrawable(), full.getDrawable());
        assertEquals(View.VISIBLE, ((View)full.getParent()).getVisibility());
        full.performClick();
        // A tap on the full-screen image hides it again.
        assertEquals(View.GONE, ((View)full.getParent()).getVisibility());
    }

    @Test
    public void voiceIsRecordedUploadedSentAndPlayed() throws Exception {
        open(peer.pid);
        RecorderImageButton mic = a.findViewById(R.id.bAudioRecord_chat);
        mic.performClick();
        App.waitFor(() -> a.audioRecorder.isRecording());
        // Robolectric records no sound, so the test fills the recorder's file itself before
        // recording stops.
        byte[] clip = "a clip of voice".getBytes();
        try (FileOutputStream f = new FileOutputStream(a.audioRecorder.getFilePath())) {
            f.write(clip);
        }
        mic.performClick();
        App.waitFor(() -> !a.audioRecorder.isRecording());
        String m = peer.next("msg", "recv").getString("m");
        assertTrue(m.startsWith(ChatActivity.TAG_AUDIO));
        // What follows the audio tag is the upload id. The peer downloads it below to prove the
        // clip was uploaded.
        String id = m.substring(ChatActivity.TAG_AUDIO_LEN);
        peer.send(new JSONObject().put("dl", new JSONArray().put(id)).toString());
        assertTrue(peer.next("image", "data").getJSONObject("res").has(id));

        // A clip from the peer, uploaded first and then announced, for testing playback.
        peer.send(new JSONObject().put("upload", "clip1").put("typeTag", "/audio ").put("b64", "AAAA").toString());
        peer.say(me, "/audio clip1");
        App.waitFor(() -> last().findViewById(R.id.mil_play).getVisibility() == View.VISIBLE);
        String path = ImageDownloadQueue.getImageCacheFile(a, "clip1");
        // ShadowMediaPlayer plays only data sources it has been told about; this registers the
        // cached file with a length of 2000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        last().findViewById(R.id.mil_play).performClick();
        // positionListener is set once playback has started.
        App.waitFor(() -> ((ChatActivity.MessageView)last()).positionListener != null);
    }

    @Test
    public void resumingAPausedChatFetchesWhatCameSince() throws Exception {
        open(peer.pid);
        // While the chat is paused, an incoming message shows up as a notification rather than in
        // the list.
        controller.pause();
        peer.say(me, "while you were away");
        NotificationManager nm = (NotificationManager)a.getSystemService(Context.NOTIFICATION_SERVICE);
        App.waitFor(() -> shadowOf(nm).size() == 1);
        // On resume, the chat asks for what arrived in the meantime and adds it.
        controller.resume();
        App.waitFor(() -> msgs().getChildCount() == 1);
        assertEquals("while you were away", text(last(), R.id.mil_message));
    }

    @Test
    public void gameMenuOpensThePartnersMap() throws Exception {
        open(peer.pid);
        // The game menu item opens GameActivity for the current partner.
        shadowOf(a).clickMenuItem(R.id.action_game_chat);
        Intent game = shadowOf(a).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(peer.pid, game.getStringExtra(MainActivity.EXTRA_PID));
    }
}
