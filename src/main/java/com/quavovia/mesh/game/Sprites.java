/*
 * Creates sprites from a texture atlas and provides helpers that draw icons near a given point.
 * load fills the named sprites, cuts the burst texture into 50-pixel tiles, and registers unit
 * sprites by key, including 25 numbered frames each for blue and red. It then sets linear
 * filtering on each unit sprite's texture. load must run before any draw helper.
 */
package com.quavovia.mesh.game;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.HashMap;

public class Sprites {
  public HashMap<String, Sprite> spUnits = new HashMap<String, Sprite>();

  public Sprite sCancel, sOk, sDeploy, sMove, sCrosshair, sFactory, sBg, sBurstTile, sHealthFrame, sHealthGreen, sHealthRed;
  public TextureRegion[][] trBurst; // 50x50

  public void load(TextureAtlas at) {
    sBg = at.createSprite("bg");
    sOk = at.createSprite("ok");
    sCancel = at.createSprite("cancel");

    sFactory = at.createSprite("factory");
    sFactory.setPosition(0, 0);
    sFactory.setSize(1000f, 200f);

    sDeploy = at.createSprite("deploy");
    sDeploy.setPosition(0, 0);
    sDeploy.setSize(1000f, 200f);

    sHealthFrame = at.createSprite("healthFrame");
    sHealthGreen = at.createSprite("healthGreen");
    sHealthRed = at.createSprite("healthRed");
    sBurstTile = at.createSprite("burst");
    // split returns rows and then columns of 50x50 regions, so trBurst[0][2] is the third tile in
    // the first row.
    trBurst = sBurstTile.split(50, 50);
    sMove = at.createSprite("move");
    sCrosshair = at.createSprite("crosshair");
    spUnits.put("base", at.createSprite("base"));
    spUnits.put("guardian", at.createSprite("guardian"));
    spUnits.put("attacker", at.createSprite("attacker"));

    // n runs from 0 to 24 inclusive, giving keys blu000 through blu024 and red000 through red024,
    // each mapped to the atlas region with the "theone_" prefix. These keys use the same
    // three-digit form that Animated.getFrame produces.
    for (int n = 0; n <= 24; n++) {
      spUnits.put(String.format("blu%03d", n), at.createSprite(String.format("theone_blu%03d", n)));
      spUnits.put(String.format("red%03d", n), at.createSprite(String.format("theone_red%03d", n)));
    }

    for (Sprite s : spUnits.values()) {
      s.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    }
  }

  public void drawMoveIcon(SpriteBatch batch, float x, float y) {
    // Size and position are set on every call because the sprite is shared state. The 64-pixel
    // icon spans x-16 to x+48, with its bottom edge at y.
    sMove.setSize(64f, 64f);
    sMove.setPosition(x - 16f, y);
    sMove.draw(batch);
  }

  public void drawAttackIcon(SpriteBatch batch, float x, float y) {
    // The burst sprite's region is swapped here, so any other use of sBurstTile must set its own
    // region.
    sBurstTile.setRegion(trBurst[0][2]);
    // The 300-pixel tile is offset by 166, so its centre lands at (x-16, y-16) rather than exactly
    // on the point.
    sBurstTile.setPosition(x - 166, y - 166);
    sBurstTile.setSize(300, 300);
    sBurstTile.draw(batch);
  }

  public void drawCrosshair(SpriteBatch batch, float x, float y) {
    // Offsetting by half the 256-pixel size centres the crosshair on (x, y).
    sCrosshair.setPosition(x - 128, y - 128);
    sCrosshair.setSize(256f, 256f);
    sCrosshair.draw(batch);
  }
}
