/*
 * Network's callbacks: getPid supplies the connect-time id, handleIncoming receives decoded
 * strings.
 */
package com.quavovia.mesh;

public interface NetworkListener {
	public String getPid();
	public void handleIncoming(String s);
}
