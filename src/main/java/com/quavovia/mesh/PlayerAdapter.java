/*
 * Binds PlayerItem rows into a list view: getView reuses a recycled row when one is passed in,
 * otherwise it inflates a row and caches its child views in a ViewHolder stored as the row's tag.
 * The photo comes from the in-memory profile bitmap for the local player's own id, else from a
 * cached image file, else from a bundled group or default drawable. Name, last message, coins and
 * a new-message dot are then filled in, and empty text fields are hidden.
 */
package com.quavovia.mesh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavovia.chatgods.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class PlayerAdapter extends ArrayAdapter<PlayerItem> {
  public final Context context;
  public final ArrayList<PlayerItem> values;

  public PlayerAdapter(Context context, int resource, ArrayList<PlayerItem> values) {
    super(context, resource, values);
    this.context = context;
    this.values = values;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View rowView;
    ViewHolder holder;

    // Views are inflated and looked up only for new rows; a recycled row already carries its
    // holder in the tag, so those lookups are skipped.
    if (convertView == null) {
      rowView = inflater.inflate(R.layout.top_list_item, parent, false);
      holder = new ViewHolder();
      holder.profilePhoto = (ImageView) rowView.findViewById(R.id.profilePhoto);
      holder.profileName = (TextView) rowView.findViewById(R.id.profileName);
      holder.lastMessage = (TextView) rowView.findViewById(R.id.lastMessage);
      holder.topCoins = (TextView) rowView.findViewById(R.id.top_coins);
      holder.greenDot = (ImageView) rowView.findViewById(R.id.top_greendot);
      rowView.setTag(holder);
    } else {
      rowView = convertView;
      holder = (ViewHolder)rowView.getTag();
    }
    
    PlayerItem p = values.get(position);

    if (p.pid.equals(BGService.pid)) {
      // A recycled row may still have a Picasso request queued from its previous item, and that
      // request would overwrite the bitmap set on the next line, so it is cancelled first.
      Picasso.with(context).cancelRequest(holder.profilePhoto);
      holder.profilePhoto.setImageBitmap(MeshApplication.instance.profileBitmap);
    } else {
      String path = ImageDownloadQueue.getImageCacheFile(context, p.pid);
      File f = new File(path);

      if (f.exists()) {
        Picasso.with(context).load(f).into(holder.profilePhoto);
      } else if (p.pid.indexOf("group:") == 0) {
        Picasso.with(context).load(R.drawable.group).into(holder.profilePhoto);
      } else {
        Picasso.with(context).load(R.drawable.dummy).into(holder.profilePhoto);
      }
    }

    holder.profileName.setText(p.name.length() > 0 ? p.name : "anon");

    if (p.lastMessage.length() > 0) {
      holder.lastMessage.setText(MeshApplication.filterVisibleMessage(p.lastMessage));
      holder.lastMessage.setVisibility(View.VISIBLE);
    } else {
      holder.lastMessage.setVisibility(View.GONE);
    }

    holder.topCoins.setText(p.coins + " ap");
    // The coins text always gets the " ap" suffix, but the view is hidden when coins is empty.
    holder.topCoins.setVisibility(p.coins.length() > 0 ? View.VISIBLE : View.GONE);
    holder.greenDot.setVisibility(p.hasNewMessages() ? View.VISIBLE : View.GONE);

    return rowView;
  }

  static class ViewHolder {
    ImageView profilePhoto;
    TextView profileName;
    TextView lastMessage;
    TextView topCoins;
    ImageView greenDot;
  }
}
