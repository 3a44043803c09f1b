package com.quavovia.mesh;

public abstract interface NetworkListener {
	public abstract String getPid();
	public abstract void handleIncoming(String s);
}
