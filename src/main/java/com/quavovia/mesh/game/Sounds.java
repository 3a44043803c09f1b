/*
 * Holds five libGDX sounds loaded from internal files under snd.
 */
package com.quavovia.mesh.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;

public class Sounds {
	public Sound tick, tock, rtt, hit, walk;

	public void load() {
		tick = Gdx.audio.newSound(Gdx.files.internal("snd/tick.wav"));
		tock = Gdx.audio.newSound(Gdx.files.internal("snd/tock.wav"));
		rtt = Gdx.audio.newSound(Gdx.files.internal("snd/rtt.wav"));
		hit = Gdx.audio.newSound(Gdx.files.internal("snd/hit.wav"));
		walk = Gdx.audio.newSound(Gdx.files.internal("snd/walk.wav"));
	}

	/**
	 * load must have run before this, since every field is disposed without a null check.
	 */
	public void dispose() {
		tick.dispose();
		tock.dispose();
		rtt.dispose();
		hit.dispose();
		walk.dispose();
	}

	/**
	 * Ignoring null lets callers play sounds before load has run.
	 */
	public static void play(Sound s) {
		if (s != null) {
			s.play();
		}
	}
}
