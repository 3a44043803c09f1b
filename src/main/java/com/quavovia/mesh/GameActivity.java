/*
 * Hosts the libGDX game view and connects GdxGame to the service's Network, the player's pid and
 * the stored coin count. It registers for the game target and passes those messages to the game.
 * It reports its visibility to BGService, which counts it toward the idle timer, and it writes
 * coin changes back to the store. Without a running service it finishes at once.
 */
package com.quavovia.mesh;

import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.quavovia.chatgods.R;
import com.quavovia.mesh.game.GdxGame;

import org.json.JSONObject;

public class GameActivity extends AndroidApplication implements IncomingListener, GameEventListener {
   private MeshApplication app;
   private GdxGame game;

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_game);
      // Store and pid are created here when nothing has set them yet.
      if(MeshApplication.store == null) {
         MeshApplication.store = new Store(this);
      }

      this.app = (MeshApplication)this.getApplicationContext();
      if(BGService.pid == null) {
         BGService.pid = Installation.id(this);
      }

      this.app.onAnyResume();
      BGService.addIncomingListener("game", this);
      AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
      cfg.useAccelerometer = false;
      cfg.useCompass = false;
      cfg.useGLSurfaceView20API18 = false;
      final LinearLayout layout = (LinearLayout)this.findViewById(R.id.game);
      String withPid = this.getIntent().getStringExtra(MainActivity.EXTRA_PID);
      // A missing or empty pid opens the player's own map.
      if(withPid == null || withPid.length() == 0) {
         withPid = BGService.pid;
      }

      String coins = MeshApplication.store.get("coins");
      // An empty stored value counts as zero coins.
      if(coins.length() == 0) {
         coins = "0";
      }

      String firstTimeKey;
      // The key didOpenBlue is used for the player's own map and didOpenRed for another player's.
      // Each is set on the first open, so only that first open sees firstTime true.
      if(BGService.pid.equals(withPid)) {
         firstTimeKey = "didOpenBlue";
      } else {
         firstTimeKey = "didOpenRed";
      }

      boolean firstTime = MeshApplication.store.get(firstTimeKey).length() == 0;

      if(firstTime) {
         MeshApplication.store.set(firstTimeKey, "1");
      }

      if(BGService.instance != null && BGService.instance.net != null) {
         this.game = new GdxGame(BGService.instance.net);
         this.game.setPlayerId(BGService.pid);
         this.game.requestMap(withPid);
         this.game.firstTime = firstTime;
         this.game.setGameEventListener(this);
         this.game.initCoins(Long.valueOf(coins));
         layout.addView(this.initializeForView(this.game, cfg));
         // Make the game view square once its width is known
         layout.post(new Runnable() {
            public void run() {
               // Posted so it runs after layout, when the width is known; for example, a width of
               // 1080 px sets the height to 1080 px. The cast requires the parent to be a
               // RelativeLayout.
               RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)layout.getLayoutParams();
               lp.height = layout.getWidth();
               layout.setLayoutParams(lp);
               layout.postInvalidate();
            }
         });
      } else {
         Log.i("ChatGods", "No service instance while starting GameActivity, abort.");
         this.finish();
      }

   }

   public void onDestroy() {
      super.onDestroy();
      // Removes this activity from every target, so the service stops routing game messages to it.
      BGService.removeIncomingListener(this);
   }

   public void onResume() {
      super.onResume();
      BGService.setGameActivityVisible(true);
      // The screen is kept on only while the game is in front.
      this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
   }

   public void onPause() {
      super.onPause();
      BGService.setGameActivityVisible(false);
      this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
   }

   public void handleIncoming(JSONObject o) {
      // Messages are dropped when setup aborted and no game exists.
      if(this.game != null) {
         this.game.handleIncoming(o);
      }
   }

   public void onCoinsChanged(long currentCoins) {
      // Stored as a decimal string, which onCreate reads back with Long.valueOf.
      MeshApplication.store.set("coins", String.valueOf(currentCoins));
   }
}
