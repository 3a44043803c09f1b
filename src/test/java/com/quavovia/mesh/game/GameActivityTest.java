/*
 * Drives GameActivity under Robolectric against the server, with a Peer named Ares as the other
 * player and this installation's id as the local player. open() builds the activity, takes its
 * private GdxGame by reflection and waits until the map has units. runService() first starts
 * MainActivity so the background service is up, which every test except the closing one needs. The
 * game tests earn points with a photo message, act through GdxGame and the peer, and wait for the
 * server's replies to show up in the game's state.
 */
package com.quavovia.mesh.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quavovia.chatgods.R;
import com.quavovia.mesh.App;
import com.quavovia.mesh.BGService;
import com.quavovia.mesh.GameActivity;
import com.quavovia.mesh.Installation;
import com.quavovia.mesh.MainActivity;
import com.quavovia.mesh.MeshApplication;
import com.quavovia.mesh.NetOps;
import com.quavovia.mesh.Peer;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    String me;
    Peer peer;
    GameActivity a;
    GdxGame game;

    @Before
    public void setUp() throws Exception {
        App.ensureServer();
        me = Installation.id(RuntimeEnvironment.getApplication());
        peer = new Peer("Ares");
    }

    @After
    public void tearDown() throws Exception {
        peer.close();
        App.reset();
    }

    /** Opens the game as the main screen or a chat does, once the service runs. */
    void open(Intent i) throws Exception {
        a = Robolectric.buildActivity(GameActivity.class, i).setup().get();
        // The game field is private, so it is read by reflection after setup().
        Field f = GameActivity.class.getDeclaredField("game");
        f.setAccessible(true);
        game = (GdxGame)f.get(a);
        // Any unit, such as the owner's base, shows that the map reply has arrived.
        App.waitFor(() -> game.units.all().size > 0);
    }

    MainActivity runService() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both conditions must hold before an activity that needs the service is opened.
        App.waitFor(() -> BGService.instance != null && App.listed());
        return main;
    }

    @Test
    public void opensOwnMapFromMainAndPartnersMapFromChat() throws Exception {
        MainActivity main = runService();
        shadowOf(main).clickMenuItem(R.id.action_game);
        open(shadowOf(main).getNextStartedActivity());
        // Opening one's own map sets didOpenBlue; opening a partner's map sets didOpenRed.
        assertEquals("1", MeshApplication.store.get("didOpenBlue"));
        assertTrue(game.firstTime);
        assertNotNull(game.units.get("base_" + me));

        // An EXTRA_PID, as a chat passes, opens that player's map instead of one's own.
        open(new Intent(a, GameActivity.class).putExtra(MainActivity.EXTRA_PID, peer.pid));
        assertEquals("1", MeshApplication.store.get("didOpenRed"));
        assertNotNull(game.units.get("base_" + peer.pid));
        assertEquals("Ares", game.players.name(peer.pid));
    }

    @Test
    public void withoutTheServiceItCloses() throws Exception {
        a = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Without runService() first, the activity finishes during setup.
        assertTrue(a.isFinishing());
    }

    GdxGame.Unit unit(String type, String owner) {
        // Unit is an inner class, so it is created on this game instance.
        GdxGame.Unit u = game.new Unit();
        // Appending the current unit count keeps ids made one after another distinct, since each
        // add grows the count.
        u.id += game.units.all().size;
        u.setType(type);
        u.owner = owner;
        // A target equal to the position keeps the unit standing at 500,400.
        u.x = u.targetX = 500;
        u.y = u.targetY = 400;
        u.health = 100;
        // Added locally only; the server learns of it through createUnit or deployUnit.
        game.units.add(u);
        return u;
    }

    void earnPhotoPoints() throws Exception {
        NetOps.sendTo(peer.pid, "/photo p", "1");
        // The test expects a photo message to bring the stored coins to 10, enough for one
        // guardian or two attackers.
        App.waitFor(() -> MeshApplication.store.get("coins").equals("10"));
    }

    void attack(String attacker, String owner, String target) throws Exception {
        // Sent as the peer without waiting for a reply; callers wait on the game's state instead.
        peer.send(new JSONObject().put("game", new JSONObject().put("attack", attacker).put("mapOwner", owner).put("targetId", target)).toString());
    }

    @Test
    public void createOnOwnMapIsChargedAndBuiltAndOthersUnitsArrive() throws Exception {
        runService();
        earnPhotoPoints();
        open(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class));
        assertEquals(10, game.units.cost("guardian"));
        GdxGame.Unit u = unit("guardian", me);
        u.state = GdxGame.UnitState.building;
        game.createUnit(u);
        App.waitFor(() -> u.build == 100 && u.state == GdxGame.UnitState.none);
        // Building the 10-point guardian spends all 10 coins, both in the game and in the store.
        App.waitFor(() -> game.playerCoins == 0 && MeshApplication.store.get("coins").equals("0"));

        // The peer's own photo message earns it the points that its deploy below costs.
        peer.say(me, "/photo q");
        peer.send(new JSONObject().put("game", new JSONObject().put("deploy", new JSONObject().put("id", "raid")
                .put("t", "attacker").put("x", 100).put("y", 900)).put("mapOwner", me)).toString());
        App.waitFor(() -> game.units.get("raid") != null);
        assertEquals(peer.pid, game.units.get("raid").owner);
    }

    @Test
    public void deployMoveAttackRecoveryAndRemovalFollowTheServer() throws Exception {
        runService();
        earnPhotoPoints();
        // Asking for its own map makes the peer a viewer there, so it receives the newunit replies
        // for the deploys below.
        peer.send("{\"game\": {\"map\": \"" + peer.pid + "\"}}");
        peer.next("game", "map");
        open(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra(MainActivity.EXTRA_PID, peer.pid));
        GdxGame.Unit u1 = unit("attacker", me), u2 = unit("attacker", me);
        game.deployUnit(u1);
        game.deployUnit(u2);
        // Of the two deploys, the first newunit the peer receives must be the one for u1.
        assertEquals(u1.id, peer.next("game", "newunit").getJSONObject("unit").getString("id"));
        App.waitFor(() -> game.playerCoins == 0);

        game.moveUnit(u1, 300, 700);
        App.waitFor(() -> u1.targetX == 300 && u1.targetY == 700);

        for (int n = 0; n < 4; n++) {
            // Four hits of 25, as the base's drop to 75 below shows, take u2 from 100 to 0.
            // Because u2 was deployed there by another player, it is removed.
            attack("base_" + peer.pid, peer.pid, u2.id);
        }
        App.waitFor(() -> game.units.get(u2.id) == null);

        GdxGame.ActionItem hit = game.new ActionItem();
        hit.target = "base_" + peer.pid;
        // attackUnit is private, so it is called by reflection.
        java.lang.reflect.Method attackUnit = GdxGame.class.getDeclaredMethod("attackUnit", GdxGame.Unit.class, GdxGame.ActionItem.class);
        attackUnit.setAccessible(true);
        attackUnit.invoke(game, u1, hit);
        GdxGame.Unit base = game.units.get("base_" + peer.pid);
        App.waitFor(() -> base.health == 75 && u1.currentAttack != null);
        for (int n = 0; n < 3; n++) {
            attackUnit.invoke(game, u1, hit);
        }
        // Three more hits bring the base from 75 to 0. Because it stands on its owner's map, it is
        // not removed but gets a recoverAt in the future.
        App.waitFor(() -> base.health == 0 && base.recoverAt > System.currentTimeMillis());
    }
}
