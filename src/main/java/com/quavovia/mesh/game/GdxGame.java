/*
 * Runs the client side of a unit battle on a 1000 by 1000 world, with a 200-high strip along the
 * bottom for the troop buttons. Touch input creates units from the troop buttons or queues move
 * and attack orders for the player's own units, and the server is told through `send`. Server
 * replies arrive in `handleIncoming` and update the shared `units`, coins and timing. `render`
 * draws each frame, and while drawing each `Unit` also advances its movement and order queue.
 * Short-lived effects such as shot bursts and floating text are pooled `Dynamic` objects that are
 * freed in batches.
 */
package com.quavovia.mesh.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Pools;
import com.badlogic.gdx.utils.TimeUtils;
import com.quavovia.mesh.GameEventListener;
import com.quavovia.mesh.IncomingListener;
import com.quavovia.mesh.Network;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GdxGame extends ApplicationAdapter implements IncomingListener {
    SpriteBatch batch;
    BitmapFont font;
    TextureAtlas atlas;
    /**
     * Unit held by the current touch. It is either a new unit being placed or an own unit
     * receiving orders, and it is null between touches.
     */
    Unit dragging;
    /**
     * Time after which `render` next frees dead dynamics. It starts at 0, so the first frame
     * cleans at once, and then it is pushed 5000 ms ahead each time.
     */
    long tsCleanPools;

    /**
     * Shared empty rectangle that `okBounds` and `cancelBounds` return when a unit type has no
     * sprite.
     */
    Rectangle zeroRect = new Rectangle(0, 0, 0, 0);

    Sprites spr = new Sprites();
    Sounds snd = new Sounds();
    /**
     * Recycles `Dynamic` objects for bursts and text floaters. They are taken in `addBurst` and
     * `addTextFloater` and given back only by `cleanPools`.
     */
    private final Pool<Dynamic> dynamicPool = Pools.get(Dynamic.class);
    /**
     * Effects updated and drawn each frame. Dead entries stay here until the next `cleanPools`
     * run.
     */
    private final Array<Dynamic> activeDynamics = new Array<Dynamic>();

    Units units = new Units();
    Players players = new Players();
    /**
     * -1 means no balance has arrived yet. `setPlayerCoins` uses it to set the first value without
     * showing a gain or loss.
     */
    long playerCoins = -1;
    /**
     * Local clock minus server clock, in milliseconds. It is added to server timestamps so they
     * can be compared with local time.
     */
    long serverTimeSkew = 0L;

    /**
     * Behaviour shared by every shot burst. The single `vel` vector is scratch space reused by
     * each burst on every update.
     */
    Dynamic.Customdynamic burst = new Dynamic.Customdynamic() {
        Vector2 vel = new Vector2();
        int speed = 200;

        @Override
        public void update(Dynamic d, float delta) {
            long now = System.currentTimeMillis();
            // Moves toward target until within 5 units on each axis, then snaps that axis and stops
            // it; a zero vector stays zero after nor(), so a settled burst no longer moves.
            if (d.pos.x != d.target.x || d.pos.y != d.target.y) {
                vel.x = d.target.x - d.pos.x;
                vel.y = d.target.y - d.pos.y;
                if (Math.abs(vel.x) < 5) {
                    d.target.x = d.pos.x;
                    vel.x = 0;
                }
                if (Math.abs(vel.y) < 5) {
                    d.target.y = d.pos.y;
                    vel.y = 0;
                }
                // Arrival starts a 2 s lifetime once only, because `expiresTs` is 0 until then.
                // After that the burst stays in place until it expires.
                if (vel.x == 0 && vel.y == 0) {
                    // at destination
                    if (d.expiresTs == 0) {
                        d.expiresTs = 2000 + now;
                    }
                }
                vel.nor();
                d.pos.x += vel.x * speed * delta;
                d.pos.y += vel.y * speed * delta;
            }
            // A burst that never gets within 5 units of its target keeps `expiresTs` at 0 and
            // stays alive.
            if (d.expiresTs > 0 && now > d.expiresTs) {
                d.alive = false;
            }
        }

        @Override
        public void draw(Dynamic d, float delta) {
            // The burst frames are a 3 by 3 grid. For example, frame 7 picks row 7 / 3 = 2 and
            // column 7 % 3 = 1. The 100 by 100 sprite is shifted back by 50 so that it is centred
            // on the burst position.
            int pos = d.anim.getPos(System.currentTimeMillis());
            int row = pos / 3;
            int col = pos % 3;
            spr.sBurstTile.setRegion(spr.trBurst[row][col]);
            spr.sBurstTile.setPosition(d.pos.x - 50, d.pos.y - 50);
            spr.sBurstTile.setOrigin(0, 0);
            spr.sBurstTile.setSize(100, 100);
            spr.sBurstTile.draw(batch);
        }
    };

    /**
     * True while a newly placed unit has not yet been dragged above the strip. `render` uses it to
     * delay the cancel icon until the unit has left the strip once.
     */
    boolean firstDrag = true;
    /**
     * Order still being built during a drag. It is added to the unit's queue once the finger moves
     * more than 50 units away, or when the finger is released.
     */
    ActionItem dragAction = null;
    /**
     * Troop buttons in the bottom strip. `render` fills this lazily, and the touch handler reads
     * it under the same lock.
     */
    Array<TroopItem> troops = new Array<TroopItem>();

    /**
     * Anchor for the AP balance text at (800, 124). Coin change floaters start 32 units above it.
     */
    Vector2 apTextPos = new Vector2(800, 250 - 126);

    /**
     * Floating text that rises faster the higher it is. Each frame y grows by y * 1.1 * delta, so
     * at 60 fps text starting at y 124 gains about 2% per frame. It is removed once above 1000.
     */
    Dynamic.Customdynamic textFloater = new Dynamic.Customdynamic() {
        public void update(Dynamic d, float delta) {
            float incr = d.pos.y * 1.1f;
            d.pos.y += incr * delta;
            if (d.pos.y > worldH) {
                d.alive = false;
            }
        }

        @Override
        public void draw(Dynamic d, float delta) {
            // Alpha fades as y / 1100. At y 550 the text is drawn at half opacity, and it is still
            // faintly visible at about 0.09 when it leaves the world.
            font.setColor(d.color.x, d.color.y, d.color.z, 1.0f - d.pos.y / (worldH + (worldW / 10)));
            font.draw(batch, d.str, d.pos.x, d.pos.y);
        }
    };

    Vector3 colTextBlu = new Vector3(0, 0, 1);
    Vector3 colTextGreen = new Vector3(0, 1, 0);
    Vector3 colTextRed = new Vector3(1, 0, 0);

    private String playerId;
    /**
     * Player whose map is shown. It is set early by `requestMap`, and then again from the server
     * reply in `loadMap`.
     */
    private String mapOwner;

    public void setPlayerId(String pid) {
        playerId = pid;
    }

    /**
     * False while either id is still unknown, so the code treats the map as someone else's until
     * both ids are set.
     */
    private boolean mymap() {
        return playerId != null && playerId.equals(mapOwner);
    }

    /**
     * Height of the bottom strip holding the troop buttons. A new unit released inside it is not
     * placed, and units inside it are drawn half transparent.
     */
    public static final float factoryHeight = 200;
    private static final float worldW = 1000;
    /**
     * Equal to `worldW` (5 * 200 = 1000), so the camera and the world are square.
     */
    private static final float worldH = factoryHeight * 5;

    OrthographicCamera camera;

    public boolean firstTime = false;
    InputProcessor touchInput;
    InputMultiplexer inputMp;
    Network net;

    public GdxGame(Network network) {
        net = network;
    }

    private void log(String s) {
        System.out.println(s);
    }

    public void initCoins(long coins) {
        playerCoins = coins;
    }

    /**
     * Adds a burst that flies from (x, y) toward a point within ±50 on each axis of `target`. The
     * jitter is added to the caller's vector itself, which is why `AttackItem.shoot` resets its
     * target before every call.
     */
    public void addBurst(float x, float y, Vector2 target) {
        Dynamic d = dynamicPool.obtain();
        d.init(burst, x, y);
        target.x += Math.random() * 100 + -50;
        target.y += Math.random() * 100 + -50;
        d.target.set(target);
        // Nine frames to match the 3 by 3 tile grid in the burst draw. `expiresTs` 0 marks a burst
        // that has not yet arrived.
        d.anim = new Animated(9, 0);
        d.expiresTs = 0;
        activeDynamics.add(d);
        Sounds.play(snd.hit);
    }

    /**
     * Centres the text horizontally on x by shifting it left by half its measured width at the
     * current font scale.
     */
    public void centerDraw(SpriteBatch batch, String text, float x, float y) {
        BitmapFont.TextBounds bounds = font.getBounds(text);
        font.draw(batch, text, x - bounds.width / 2, y);
    }

    /**
     * Builds the camera, graphics, sounds and the touch handler. The handler is only attached
     * later through `updateInputProcessors`, once the player and map ids are known.
     */
    @Override
    public void create() {
        camera = new OrthographicCamera();
        // y grows upward in a 1000 by 1000 view. That is why the bottom strip is the region where
        // y < 200.
        camera.setToOrtho(false, worldW, worldW);
        batch = new SpriteBatch();
        atlas = new TextureAtlas("packed/atlas.atlas");
        spr.load(atlas);
        snd.load();
        font = new BitmapFont(Gdx.files.internal("font/bw32.fnt"));
        font.setScale(4);
        // Linear filtering keeps the bitmap font smooth, since it is drawn scaled up (4 here, and
        // 1 or 2 in `Unit.draw`).
        font.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        touchInput = new InputProcessor() {
            Vector3 touchPos = new Vector3();
            Vector2 touchPos2 = new Vector2();
            Vector2 moveTo = new Vector2();

            @Override
            public boolean keyDown(int keycode) {
                return false;
            }

            @Override
            public boolean keyUp(int keycode) {
                return false;
            }

            @Override
            public boolean keyTyped(char character) {
                return false;
            }

            // Screen coordinates are unprojected into world space first. An own, living, non-base
            // unit under the finger is picked up for orders, and any queued orders it had are
            // dropped. If no unit is hit, a troop button under the finger spawns a new unit in the
            // dropping state at the touch point.
            @Override
            public boolean touchDown(int sX, int sY, int pointer, int button) {
                touchPos.set(sX, sY, 0);
                camera.unproject(touchPos);
                touchPos2.set(touchPos.x, touchPos.y);

                Rectangle b = new Rectangle();
                synchronized (units) {
                    for (Unit u : units.all()) {
                        // Each matching unit overwrites `dragging`, so when several overlap the
                        // last one in iteration order wins. The hit box is a square of side `size`
                        // centred on the unit.
                        if (playerId.equals(u.owner) && !"base".equals(u.type)) {
                            b.set(u.x - u.size / 2, u.y - u.size / 2, u.size, u.size);
                            if (b.contains(touchPos2)) {
                                if (u.health > 0) {
                                    dragging = u;
                                    u.clearActions();
                                    u.currentAction = null;
                                }
                            }
                            switch (u.state) {
                                case none:
                                    moveTo.x = u.x;
                                    moveTo.y = u.y;
                                    break;
                            }
                        }
                    }
                }

                if (dragging == null) {
                    synchronized (troops) {
                        for (TroopItem t : troops) {
                            if (t.bounds != null && t.bounds.contains(touchPos2)) {
                                firstTime = false;
                                long cost = units.cost(t.type);
                                // Coins are checked here and again on release, because the balance
                                // can change from the server during the drag.
                                if (playerCoins >= cost) {
                                    Unit u = new Unit();
                                    u.setType(t.type);
                                    u.targetX = u.x = touchPos.x;
                                    u.targetY = u.y = touchPos.y;
                                    u.state = UnitState.dropping;
                                    u.owner = playerId;
                                    // On the player's own map a new unit must be built up from 0.
                                    // On another player's map it is deployed already complete at
                                    // build 100.
                                    if (mymap()) {
                                        u.build = 0;
                                    } else {
                                        u.build = 100;
                                    }
                                    u.health = 100;
                                    u.cost = cost;
                                    dragging = u;
                                    firstDrag = true;
                                    Sounds.play(snd.tick);
                                } else {
                                    notEnoughPoints();
                                }
                            }
                        }
                    }
                    // The touch is never marked as consumed, whatever was hit.
                    return false;
                }
                return false;
            }

            // A dropping unit follows the finger, with its position truncated to whole units. A
            // unit in state none collects a path: each time the finger gets more than 50 units
            // from the pending point, a move order is queued and a new pending point starts on the
            // next event. Hovering over a living enemy turns the pending order into an attack on
            // it.
            @Override
            public boolean touchDragged(int sX, int sY, int pointer) {
                touchPos.set(sX, sY, 0);
                camera.unproject(touchPos);
                touchPos2.set(touchPos.x, touchPos.y);

                if (dragging != null) {
                    switch (dragging.state) {
                        case dropping:
                            moveTo.x = dragging.x = dragging.targetX = (int) touchPos.x;
                            moveTo.y = dragging.y = dragging.targetY = (int) touchPos.y;
                            break;

                        case none:
                            ActionType type = ActionType.move;
                            String target = null;
                            // Over an own unit or empty ground the order stays a move. Over an
                            // enemy with health 0 it also stays a move.
                            Unit u = units.at(touchPos2);
                            if (u != null) {
                                if (u.owner.equals(playerId)) {
                                    type = ActionType.move;
                                } else if (u.health > 0) {
                                    type = ActionType.attack;
                                    target = u.id;
                                }
                            }
                            // A fresh pending order starts where the finger is now. Thinning at
                            // that moment keeps long drawn paths to around 15 queued points.
                            if (dragAction == null) {
                                dragAction = new ActionItem();
                                dragAction.x = touchPos.x;
                                dragAction.y = touchPos.y;
                                dragging.thinActions();
                            }
                            dragAction.type = type;
                            switch (type) {
                                case move:
                                    if (touchPos.dst(dragAction.x, dragAction.y, 0) > 50) {
                                        dragAction.x = touchPos.x;
                                        dragAction.y = touchPos.y;
                                        dragging.addAction(dragAction);
                                        dragAction = null;
                                    }
                                    moveTo.x = touchPos.x;
                                    moveTo.y = touchPos.y;
                                    break;

                                // An attack order is not queued during the drag. It only follows
                                // the finger and is added on release, so only one target results
                                // per drag.
                                case attack:
                                    dragAction.target = target;
                                    dragAction.x = touchPos.x;
                                    dragAction.y = touchPos.y;
                                    break;
                            }

                            break;
                    }
                }
                return false;
            }

            // On release, a new unit is placed only if it is above the strip and still affordable.
            // It then starts building on the player's own map, or is sent as deployed elsewhere.
            // Releasing inside the strip drops it, matching the cancel icon that `render` shows.
            // An own unit gets its pending order queued at the release point.
            @Override
            public boolean touchUp(int sX, int sY, int pointer, int button) {
                if (dragging != null) {
                    touchPos.set(sX, sY, 0);
                    camera.unproject(touchPos);
                    switch (dragging.state) {
                        case dropping:
                            if (dragging.y > factoryHeight) {
                                long cost = units.cost(dragging.type);
                                if (playerCoins >= cost) {
                                    units.add(dragging);
                                    if (mymap()) {
                                        dragging.state = UnitState.building;
                                        createUnit(dragging);
                                    } else {
                                        dragging.state = UnitState.none;
                                        deployUnit(dragging);
                                    }
                                    Sounds.play(snd.tock);
                                } else {
                                    notEnoughPoints();
                                }
                            }
                            break;

                        case none:
                            if (dragAction != null){
                                dragAction.x = touchPos.x;
                                dragAction.y = touchPos.y;
                                dragging.addAction(dragAction);
                                dragAction = null;
                            }
                            break;
                    }
                }
                // Both are cleared on every release, including a cancelled drop, so the next touch
                // starts fresh.
                dragging = null;
                dragAction = null;
                return false;
            }

            @Override
            public boolean scrolled(int amount) {
                return false;
            }

            @Override
            public boolean mouseMoved(int screenX, int screenY) {
                return false;
            }
        };

        inputMp = new InputMultiplexer();
        Gdx.input.setInputProcessor(inputMp);
        // Attaches the touch handler at once if the player and map ids are already known.
        // Otherwise `loadMap` does it later.
        updateInputProcessors();
    }

    protected void notEnoughPoints() {
        Sounds.play(snd.rtt);
        String s = "Not enough Astral Points";
        // Centres the warning horizontally: x = (1000 - text width) / 2, at the same height as the
        // AP text.
        addTextFloater(s, (worldW - font.getBounds(s).width) / 2, apTextPos.y, colTextRed);
    }

    /**
     * Draws the background, the strip, the troop buttons, the units (which also move and dequeue
     * their orders), the drag preview, the effects and the AP text. Every 5 s it also frees dead
     * effects.
     */
    @Override
    public void render() {
        float delta = Gdx.graphics.getDeltaTime();
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        camera.update();

        batch.setProjectionMatrix(camera.combined);
        batch.begin();

        spr.sBg.setPosition(0, 0);
        spr.sBg.setSize(worldW, worldW);
        spr.sBg.draw(batch);

        if (mymap()) {
            spr.sFactory.draw(batch);
        } else {
            spr.sDeploy.draw(batch);
        }

        // turrets
        if (troops.size == 0) {
            synchronized (troops) {
                if (mymap()) {
                    troops.add(new TroopItem("guardian"));
                } else {
                    troops.add(new TroopItem("attacker"));
                }
            }
        }
        int len = troops.size;
        int w = 0;
        int left = 0;
        int extra = 50;
        for (int n = 0; n < len; n++) {
            TroopItem t = troops.get(n);
            Sprite s = t.s;
            if (s != null) {
                s.setSize(100, 100);
                w = (int) s.getWidth();
                int h = (int) s.getHeight();
                if (n == 0) {
                    // Buttons are 100 wide and centred. For one button, left = (1000 - 100) / 2 =
                    // 450 and y = (200 - 100) / 2 = 50.
                    left = ((int) (worldW - w * len) / 2);
                }
                float x = n * w + left;
                float y = (factoryHeight - h) / 2;
                // The hit box is fixed on first layout and padded 50 on each side. For the single
                // button it becomes (400, 0, 200, 200).
                if (t.bounds == null) {
                    t.bounds = new Rectangle(x - extra, y - extra, w + extra * 2, h + extra * 2);
                }
                s.setPosition(x, y);
                s.draw(batch);
            }
        }

        // draw units
        units.draw(batch, delta);

        if (dragging != null && dragging.state == UnitState.dropping) {
            // Once the new unit has been above the strip, dragging it back inside shows the cancel
            // icon instead of the unit.
            if (firstDrag == true && dragging.y > factoryHeight) {
                firstDrag = false;
            }
            if (firstDrag == true || dragging.y > factoryHeight) {
                dragging.draw(batch, delta);
            } else {
                spr.sCancel.setSize(64, 64);
                spr.sCancel.setPosition(dragging.x - 32, dragging.y - 32);
                spr.sCancel.draw(batch);
            }
        }

        if (dragAction != null && dragAction.type == ActionType.attack) {
            spr.drawAttackIcon(batch, dragAction.x, dragAction.y);
        }

        for (Dynamic d : activeDynamics) {
            d.update(delta);
            d.draw(delta);
        }

        font.setColor(0.5f, 1f, 0.5f, 1);
        // When any unit has been drawn this frame, the font is still at scale 2 from `Unit.draw`,
        // so this text and the hint below use that scale.
        font.draw(batch, String.format("%d AP", playerCoins), apTextPos.x, apTextPos.y);
        font.setColor(1, 1, 1, 1);

        // The crosshair marks a grabbed unit that has no current or queued orders.
        if (dragging != null && dragging.state == UnitState.none) {
            if (dragging.currentAction == null && dragging.numActions() == 0) {
                spr.drawCrosshair(batch, dragging.x, dragging.y);
            }
        }

        if (firstTime) {
            String s;
            if (mymap()) {
                s = "Create blobs to defend your Plane.";
                font.setColor(colTextBlu.x, colTextBlu.y, colTextBlu.z, 1.0f);
            } else {
                s = "Deploy blobs to attack the Plane.";
                font.setColor(colTextRed.x, colTextRed.y, colTextRed.z, 1.0f);
            }
            centerDraw(batch, s, worldW / 2, factoryHeight - 24);
        }

        batch.end();

        // Dead effects are removed in batches at most every 5 s rather than during the loop above,
        // which iterates the same array.
        if (TimeUtils.millis() > tsCleanPools) {
            cleanPools();
            tsCleanPools = TimeUtils.millis() + 5000;
        }
    }

    /**
     * Frees the resources loaded in `create`.
     */
    @Override
    public void dispose() {
        snd.dispose();
        batch.dispose();
        font.dispose();
        atlas.dispose();
        super.dispose();
    }

    /**
     * Walks backwards so `removeIndex` only shifts entries that have already been checked. Each
     * dead entry goes back to the pool for reuse.
     */
    private void cleanPools() {
        int i = activeDynamics.size;
        while (--i >= 0) {
            Dynamic d = activeDynamics.get(i);
            if (!d.alive) {
                activeDynamics.removeIndex(i);
                dynamicPool.free(d);
            }
        }
    }

    /**
     * Troop button for one unit type. Its sprite is looked up by type name, and `bounds` stays
     * null until `render` first lays it out.
     */
    class TroopItem {
        String type;
        Sprite s;
        Rectangle bounds;

        public TroopItem(String type) {
            this.type = type;
            this.s = spr.spUnits.get(type);
        }
    }

    /**
     * Records the requested owner before the reply arrives. After wrapping by `send`, the message
     * reads {"game": {"map": "<pid>"}}.
     */
    public void requestMap(String pid) {
        mapOwner = pid;
        send(String.format("{\"map\": \"%s\"}", pid));
    }

    /**
     * Asks the server to build a unit on the player's own map, using the fields from
     * `Unit.toJSONObject`.
     */
    public void createUnit(Unit u) {
        JSONObject o = new JSONObject();
        try {
            o.put("create", u.toJSONObject());
            send(o.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to place a unit on the map currently shown, which is named by `mapOwner`.
     */
    public void deployUnit(Unit u) {
        JSONObject o = new JSONObject();
        try {
            o.put("deploy", u.toJSONObject());
            o.put("mapOwner", mapOwner);
            send(o.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a move order with coordinates truncated to whole units. The unit itself only moves
     * once the server echoes a "move" message, which sets its target.
     */
    public void moveUnit(Unit u, float x, float y) {
        JSONObject o = new JSONObject();
        try {
            o.put("move", u.id);
            o.put("mapOwner", mapOwner);
            o.put("x", (int) x);
            o.put("y", (int) y);
            send(o.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an attack order naming the target unit id held in the action.
     */
    private void attackUnit(Unit u, ActionItem action) {
        JSONObject o = new JSONObject();
        try {
            o.put("attack", u.id);
            o.put("mapOwner", mapOwner);
            o.put("targetId", action.target);
            send(o.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every outgoing message is nested under a "game" key. For example, a move becomes {"game":
     * {"move": ...}}.
     */
    private void send(String s) {
        net.send(String.format("{\"game\": %s}", s));
    }

    /**
     * none means idle and can take orders, dropping is being placed by touch, building waits for
     * the server's build progress, and deployed is the state `dropOk` sets.
     */
    enum UnitState {
        none, dropping, building, deployed
    }

    enum ActionType {
        move, attack
    }

    /**
     * A queued order: a point to walk to, or an attack whose `target` is a unit id.
     */
    class ActionItem {
        String target;
        ActionType type;
        float x, y;
    }

    /**
     * One unit on the map. (`x`, `y`) is the drawn position and (`targetX`, `targetY`) is where it
     * walks. `draw` both renders the unit and advances its movement and order queue.
     */
    class Unit {
        int size;
        String type;
        UnitState state = UnitState.none;
        String name = "";
        private int speed = 100;
        boolean mine = true;
        private Array<ActionItem> actions = new Array<ActionItem>();
        Animated anim;
        ActionItem currentAction = null;
        private Vector2 vel = new Vector2();

        String id;
        String owner;
        public float targetX;
        public float targetY;
        float x;
        float y;
        int health;
        int build;
        long cost;
        long recoverAt;

        /**
         * The id is the current time in milliseconds written in base 36. `mine` keeps its default
         * of true, so a locally spawned unit gets the blue animation.
         */
        public Unit() {
            id = Long.toString(System.currentTimeMillis(), 36);
        }

        /**
         * Builds a unit from a server record. `mine` is set before `setType`, because the
         * animation colour depends on it. `playerId` must already be set here. The target equals
         * the position, so a loaded unit starts at rest.
         */
        public Unit(JSONObject o) {
            owner = o.optString("owner");
            mine = playerId.equals(owner);
            setType(o.optString("t"));
            id = o.optString("id");
            x = o.optInt("x");
            y = o.optInt("y");
            health = o.optInt("h");
            build = o.optInt("build");
            // A build below 100 means the unit is still being created. `updateProgress` returns it
            // to state none once build reaches 100.
            if (build < 100) {
                state = UnitState.building;
            }
            recoverAt = o.optLong("recoverAt");
            // Only other players' units are labelled. Names longer than 24 characters are cut to
            // 24 and end with an ellipsis.
            name = !mine ? players.name(owner) : "";
            if (name.length() > 24) {
                name = name.substring(0, 24) + "…";
            }
            targetX = x;
            targetY = y;
        }

        /**
         * Only guardian and attacker types get an animation. Other types, such as base, are drawn
         * from the static sprite for their type name.
         */
        public void setType(String type) {
            this.type = type;
            if ("guardian".equals(type) || "attacker".equals(type)) {
                anim = new Animated(mine ? "blu" : "red", 25);
                anim.duration = 100;
            }
        }

        /**
         * Queue changes lock the list, which is the same lock `draw` holds while removing and
         * iterating.
         */
        public void addAction(ActionItem a) {
            synchronized (actions) {
                actions.add(a);
            }
        }

        public void clearActions() {
            synchronized (actions) {
                actions.clear();
            }
        }

        public int numActions() {
            return actions.size;
        }

        /**
         * Above 15 queued orders, every even index except 0 is removed while walking down. For
         * example, 16 orders lose indices 14, 12, …, 2, and 9 remain.
         */
        public void thinActions() {
            if (actions.size > 15) {
                synchronized (actions) {
                    for (int n = actions.size - 1; n > 0; n--) {
                        if (n % 2 == 0) {
                            actions.removeIndex(n);
                            n--;
                        }
                    }
                }
            }
        }

        /**
         * Each call also steps the unit. It dequeues the next order when idle, moves toward its
         * target at 100 units per second, resizes with height, and fires the current attack.
         * Nothing happens when no sprite exists for the unit.
         */
        public void draw(SpriteBatch batch, float delta) {
            long now = System.currentTimeMillis();
            Sprite s;
            if (anim != null && health > 0) {
                s = spr.spUnits.get(anim.getFrame(now));
            } else {
                s = spr.spUnits.get(type);
            }
            if (s != null) {
                // animate
                if (currentAction == null && actions.size > 0) {
                    currentAction = actions.first();
                    if (currentAction != null) {
                        switch (currentAction.type) {
                            case move:
                                moveUnit(this, currentAction.x, currentAction.y);
                                // A move order stays current until the unit arrives, and it
                                // cancels any ongoing attack.
                                currentAttack = null;
                                break;

                            case attack:
                                attackUnit(this, currentAction);
                                startAttack(currentAction.target, false);
                                // An attack is sent and started at once, so the next queued order
                                // can be taken on the next frame.
                                currentAction = null;
                                break;
                        }

                        synchronized (actions) {
                            actions.removeIndex(0);
                        }
                    }
                }
                // `duration` is 15 while an order is in progress and 75 when idle.
                if (anim != null) {
                    if (currentAction != null) {
                        anim.duration = 15;
                    } else {
                        anim.duration = 75;
                    }
                }

                synchronized (actions) {
                    if (currentAction != null) {
                        spr.drawMoveIcon(batch, currentAction.x - 16, currentAction.y - 24);
                    }
                    for (ActionItem queued : actions) {
                        switch (queued.type) {
                            case move:
                                spr.drawMoveIcon(batch, queued.x - 16, queued.y - 24);
                                break;
                            case attack:
                                spr.drawAttackIcon(batch, queued.x, queued.y);
                                break;
                        }
                    }
                }

                // Each axis snaps to its target within 2 units. When both axes have snapped, the
                // current move order is finished.
                if (x != targetX || y != targetY) {
                    vel.x = targetX - x;
                    vel.y = targetY - y;
                    if (Math.abs(vel.x) < 2) {
                        targetX = x;
                        vel.x = 0;
                    }
                    if (Math.abs(vel.y) < 2) {
                        targetY = y;
                        vel.y = 0;
                    }
                    if (vel.x == 0 && vel.y == 0) {
                        // at destination
                        if (currentAction != null) {
                            currentAction = null;
                        }
                    }
                    vel.nor();
                    x += vel.x * speed * delta;
                    y += vel.y * speed * delta;
                }

                if ("base".equals(type)) {
                    size = 200;
                } else {
                    size = 150;
                }
                // shrink with distance
                int shrink = (int) (75 * ((y - factoryHeight) / (worldH - factoryHeight)));
                // Size shrinks linearly with height: 75 * (y - 200) / 800. At y 600 a 150 unit
                // becomes 113, and at y 1000 it becomes 75. Below the strip line the shrink is
                // negative, so the unit grows.
                size -= shrink;
                s.setSize(size, size);
                float xOff = s.getWidth() / 2;
                float yOff = s.getHeight() / 2;
                s.setPosition(x - xOff, y - yOff);
                if (y > factoryHeight) {
                    s.setColor(1, 1, 1, 1.0f);
                } else {
                    s.setColor(1, 1, 1, 0.5f);
                }
                s.draw(batch);
                // The health bar width is the health fraction of the sprite size. For example,
                // health 50 at size 113 gives 56.
                int hw = (int) (health / 100f * size);
                Sprite hb;
                if (mine) {
                    hb = spr.sHealthGreen;
                } else {
                    hb = spr.sHealthRed;
                }
                hb.setPosition(x - xOff, y - yOff - 8);
                hb.setSize(hw, 8);
                hb.draw(batch);
                switch (state) {
                    case dropping:
                        String label = mymap() ? "CREATE FOR %d AP" : "DEPLOY FOR %d AP";
                        font.setColor(0.3f, 0.3f, 0.3f, 1);
                        centerDraw(batch, String.format(label, cost), x, y + yOff + 88);
                        break;

                    case building:
                        // Build progress is drawn at scale 1. The scale is reset to 2 just below
                        // for the name.
                        font.setScale(1);
                        centerDraw(batch, "Creating: " + build + "%", x, y - yOff - (!mine ? 64 : 8));
                        break;

                    case deployed:
                        font.draw(batch, "Attacking", x + xOff, y);
                        break;
                }
                font.setScale(2);
                font.setColor(0.3f, 0.3f, 0.3f, 1);
                centerDraw(batch, name, x, y - yOff - 8);
                // Minutes are whole and truncated. `recoverAt` 150000 ms ahead with zero skew
                // shows "Recovering in 2 minutes".
                if (health == 0 && recoverAt > 0 && now < recoverAt) {
                    long diff = (recoverAt - now + serverTimeSkew) / 1000 / 60;
                    centerDraw(batch, String.format("Recovering in %d minutes", diff), x, y - yOff - (!mine ? 64 : 24));
                }
                if (currentAttack != null) {
                    currentAttack.shoot();
                }
            }
        }

        /**
         * Shots being fired by this unit. It is created by the first attack and reused by later
         * ones.
         */
        AttackItem currentAttack;

        /**
         * A burst of shots at one target, lasting 2.5 s when it is a retribution and 9 s
         * otherwise.
         */
        class AttackItem {
            long until;
            long shotTs;
            String targetId;
            Vector2 target = new Vector2();

            public AttackItem(boolean retribution) {
                restart(retribution);
            }

            public void restart(boolean retribution) {
                long now = System.currentTimeMillis();
                until = now + (retribution ? 2500 : 9000);
                shotTs = now;
            }

            /**
             * Fires only inside the time window, once the delay since the previous shot has
             * passed. Each shot aims 25 below and to the left of the target's centre and schedules
             * the next shot 250–750 ms later. Nothing fires while the target id is not in `units`.
             */
            public void shoot() {
                long now = System.currentTimeMillis();
                if (now < until && now >= shotTs) {
                    Unit u = units.get(targetId);
                    if (u != null) {
                        target.set(u.x - 25, u.y - 25);
                        addBurst(x, y, target);
                        shotTs = 250 + now + (long) (Math.random() * 500);
                    }
                }
            }
        }

        /**
         * Reuses the existing attack object and restarts its window, so a new attack replaces the
         * old target.
         */
        private void startAttack(String targetId, boolean retribution) {
            if (currentAttack == null) {
                currentAttack = new AttackItem(retribution);
            } else {
                currentAttack.restart(retribution);
            }
            currentAttack.targetId = targetId;
        }

        /**
         * A 100 by 100 box starting at half the sprite width to the right of the unit.
         */
        public Rectangle okBounds() {
            Sprite s = spr.spUnits.get(type);
            return s == null ? zeroRect : new Rectangle(x + s.getWidth() / 2, y - s.getHeight() / 2, 100, 100);
        }

        /**
         * The same box shifted 50 further right, so it overlaps `okBounds` by 50.
         */
        public Rectangle cancelBounds() {
            Sprite s = spr.spUnits.get(type);
            return s == null ? zeroRect : new Rectangle(x + s.getWidth() / 2 + 50, y - s.getHeight() / 2, 100, 100);
        }

        /**
         * Commits a placed unit: it is built on the player's own map, and deployed elsewhere.
         */
        public void dropOk() {
            if (mymap()) {
                state = UnitState.building;
                createUnit(this);
            } else {
                state = UnitState.deployed;
                deployUnit(this);
            }
        }

        /**
         * Uses the same keys that `Unit(JSONObject)` reads back: id, t, x, y, owner, build, h.
         * Here x and y are written as floats.
         */
        public Object toJSONObject() {

            JSONObject o = new JSONObject();
            try {
                o.put("id", id);
                o.put("t", type);
                o.put("x", x);
                o.put("y", y);
                o.put("owner", owner);
                o.put("build", build);
                o.put("h", health);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o;
        }
    }

    /**
     * Dispatches on the "id" field. Unknown ids are ignored, and for "unit" only the "remove"
     * action does anything.
     */
    @Override
    public void handleIncoming(JSONObject o) {
        String id = o.optString("id");
        if ("map".equals(id)) {
            loadMap(o);
        } else if ("prog".equals(id)) {
            updateProgress(o);
        } else if ("health".equals(id)) {
            updateHealth(o);
        } else if ("unit".equals(id)) {
            String action = o.optString("action");
            String unitId = o.optString("unitId");
            if ("remove".equals(action)) {
                removeUnit(unitId);
            }
        } else if ("move".equals(id)) {
            moveUnit(o);
            Sounds.play(snd.walk);
        } else if ("newunit".equals(id)) {
            newUnit(o);
        } else if ("coins".equals(id)) {
            long amount = o.optLong("amount");
            setPlayerCoins(amount);
        }
    }

    /**
     * The floater shares the colour vector passed in rather than a copy, and it starts rising from
     * (x, y).
     */
    private void addTextFloater(String text, float x, float y, Vector3 col) {
        Dynamic d = dynamicPool.obtain();
        d.init(textFloater, x, y);
        d.str = text;
        d.color = col;
        activeDynamics.add(d);
    }

    /**
     * The first balance is taken silently. Later ones show their difference as a floater, so a
     * change from 120 to 150 shows "+ 30" in green. The listener is told about every update,
     * including those where the amount is unchanged.
     */
    private void setPlayerCoins(long coins) {
        if (playerCoins == -1) {
            // reset on init
            playerCoins = coins;
            if (gameEventListener != null) {
                gameEventListener.onCoinsChanged(playerCoins);
            }
        } else {
            long diff = coins - playerCoins;
            playerCoins = coins;
            if (gameEventListener != null) {
                gameEventListener.onCoinsChanged(playerCoins);
            }
            if (diff != 0) {
                String sign;
                Vector3 col;
                if (diff > 0) {
                    sign = "+ ";
                    col = colTextGreen;
                } else {
                    sign = "- ";
                    col = colTextRed;
                }
                diff = Math.abs(diff);
                addTextFloater(sign + diff, apTextPos.x, apTextPos.y + 32, col);
            }
        }
    }

    /**
     * Input stays detached until both `create` and the map load have run. This matters because the
     * touch handler calls `playerId.equals` and relies on `mapOwner` through `mymap`.
     */
    private void updateInputProcessors() {
        if (inputMp != null && playerId != null && mapOwner != null && touchInput != null) {
            inputMp.clear();
            inputMp.addProcessor(touchInput);
        }
    }

    private void loadMap(JSONObject o) {
        // The old units are dropped before parsing. A missing required key makes the get calls
        // throw, which leaves whatever had been loaded up to that point.
        units.clear();
        try {
            String pid = o.getString("pid");
            mapOwner = pid;
            // Names are registered before the units are built, because `Unit(JSONObject)` looks up
            // owner names.
            JSONObject names = o.getJSONObject("names");
            Iterator<?> i = names.keys();
            while (i.hasNext()) {
                String id = (String) i.next();
                String name = names.optString(id);
                players.addName(id, name);
            }
            JSONObject map = o.getJSONObject("map");
            JSONArray arr = map.getJSONArray("units");
            int len = arr.length();
            for (int n = 0; n < len; n++) {
                JSONObject u = arr.getJSONObject(n);
                units.add(new Unit(u));
            }
            // Unit costs come from the server and are checked by the touch handler on pick-up and
            // on release.
            JSONObject cost = o.getJSONObject("cost");
            i = cost.keys();
            while (i.hasNext()) {
                String type = (String) i.next();
                long amount = cost.optLong(type);
                units.addCost(type, amount);
            }
            long serverTime = o.optLong("ts");
            setServerTime(serverTime);


            // Now that the map owner is known, touch input can be attached.
            updateInputProcessors();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The skew is positive when the local clock is ahead. For example, local 10000 and server 9000
     * give 1000.
     */
    private void setServerTime(long ts) {
        serverTimeSkew = System.currentTimeMillis() - ts;
    }

    private void updateProgress(JSONObject o) {
        JSONObject unit = o.optJSONObject("unit");
        if (unit != null) {
            String id = unit.optString("id");
            int build = unit.optInt("build");
            Unit u = units.get(id);
            if (u != null) {
                u.build = build;
                // Reaching build 100 puts the unit in state none, so it can take orders.
                if (build >= 100) {
                    u.state = UnitState.none;
                }
            }
        }
    }

    /**
     * Applies a damage report and makes the attacker fire at the damaged unit. When `retrib` is 1
     * the shots last 2.5 s instead of 9 s. Reports for unknown units are ignored.
     */
    private void updateHealth(JSONObject o) {
        JSONObject unit = o.optJSONObject("unit");
        if (unit != null) {
            String attackerId = unit.optString("attacker");
            String id = unit.optString("id");
            int health = unit.optInt("h");
            int retribution = unit.optInt("retrib");
            long recoverAt = unit.optLong("rec");
            Unit bleeding = units.get(id);
            if (bleeding != null) {
                bleeding.health = health;
                bleeding.recoverAt = recoverAt;
                Unit attacker = units.get(attackerId);
                if (attacker != null) {
                    attacker.startAttack(bleeding.id, retribution == 1);
                }
            }
        }
    }

    /**
     * Only the walk target changes here. `Unit.draw` then moves the unit there gradually.
     */
    private void moveUnit(JSONObject o) {
        JSONObject unit = o.optJSONObject("unit");
        if (unit != null) {
            String id = unit.optString("id");
            int x = unit.optInt("x");
            int y = unit.optInt("y");
            Unit u = units.get(id);
            if (u != null) {
                u.targetX = x;
                u.targetY = y;
            }
        }
    }

    private void newUnit(JSONObject o) {
        JSONObject unit = o.optJSONObject("unit");
        if (unit != null) {
            String id = unit.optString("id");
            Unit u = units.get(id);
            // A unit already known under that id, such as one added locally on release, is kept as
            // it is.
            if (u == null) {
                u = new Unit(unit);
                units.add(u);
            }
        }
    }

    private void removeUnit(String unitId) {
        units.remove(unitId);
    }

    public void setGameEventListener(GameEventListener listener){
        gameEventListener = listener;
    }

    /**
     * Receives coin balance updates from `setPlayerCoins`. It may be null, and calls are skipped
     * in that case.
     */
    GameEventListener gameEventListener;
}
