/*
 * Player row data; there are new messages when the last one came from another player after the
 * stored last-seen time.
 */
package com.quavovia.mesh;

public class PlayerItem {
  public String pid, name, lastMessage, lastFrom; 
  public long lastTs;
  public String coins, profilePhotoVersion;

  public boolean hasNewMessages() {
    boolean lastMine = BGService.pid.equals(lastFrom);
    return !lastMine && MeshApplication.store.getLastSeen(pid) < lastTs;
  }
}
