/*
 * A reusable game object whose update and draw behaviour comes from a Customdynamic callback set
 * in init. Both calls do nothing until init marks the object alive, and reset clears that flag
 * again.
 */
package com.quavovia.mesh.game;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

public class Dynamic {
	interface Customdynamic {
		public void update(Dynamic dyn, float delta);
		public void draw(Dynamic dyn, float delta);
	}

	private Customdynamic custom;
	public Vector2 pos = new Vector2(), target = new Vector2();
	public Vector3 color = new Vector3();
	public float f1;
	public boolean alive;
	public long bornTs, age;
	public String str;
	public long expiresTs;
	Animated anim;

	public void reset() {
		alive = false;
	}

	/**
	 * init sets only the callback, position, alive flag and birth time; all other fields keep
	 * their values from earlier use.
	 */
	public void init(Customdynamic cd, float x, float y) {
		custom = cd;
		pos.set(x, y);
		alive = true;
		bornTs = System.currentTimeMillis();
	}

	public void update(float delta) {
		if (alive) {
			custom.update(this, delta);
		}
	}

	public void draw(float delta) {
		if (alive) {
			custom.draw(this, delta);
		}
	}
}
