/*
 * Binds each playlist position to a row inflated from rowLayoutResId, reading the title, the
 * description and the current-track flag straight from the Playlist it holds. Click and long-press
 * handlers are attached once per holder and look up their position only when they fire. The
 * adapter does not watch the playlist, so changes to its items or its current index show only
 * after setPlaylist or a notify call.
 */
package com.miritix.bujubanton;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in rows of the given layout (row_title, row_description); the current
 * track's row is activated. A click plays the row's track, and a long press opens its context
 * menu, both through the listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
  {
  public interface PlaylistItemClickListener
    {
    void onItemClick(int position);
    }

  public interface PlaylistContextMenuListener
    {
    void onCreateItemContextMenu(ContextMenu menu, int position);
    }

  static class ViewHolder extends RecyclerView.ViewHolder
    {
    final TextView title;
    final TextView description;

    ViewHolder(View view)
      {
      super(view);
      // Every row layout passed in must contain both ids.
      title = view.findViewById(R.id.row_title);
      description = view.findViewById(R.id.row_description);
      }
    }

  private final LayoutInflater inflater;
  private final PlaylistItemClickListener clickListener;
  private final PlaylistContextMenuListener menuListener;
  private final int rowLayoutResId;
  private Playlist playlist;

  public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener, PlaylistContextMenuListener menuListener, Playlist playlist, int rowLayoutResId)
    {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayoutResId = rowLayoutResId;
    }

  public void setPlaylist(Playlist playlist)
    {
    this.playlist = playlist;
    // Rebinds every row, which also refreshes which row is activated.
    notifyDataSetChanged();
    }

  /**
   * The AudioItem at the position, or null.
   */
  public AudioItem getItem(int position)
    {
    return playlist != null ? playlist.getItem(position) : null;
    }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
    final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View view)
        {
        // Read when the click happens, because a holder is reused for other positions.
        // NO_POSITION, given while the row is being removed or the data is reloading, is ignored.
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION)
          clickListener.onItemClick(position);
        }
      });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
      {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION)
          menuListener.onCreateItemContextMenu(menu, position);
        }
      });
    return holder;
    }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position)
    {
    // Only called while getItemCount is above zero, so playlist is set here.
    AudioItem item = playlist.getItem(position);
    holder.title.setText(item.title);
    holder.description.setText(item.description);
    // Set on every bind, true or false, because a reused row may still carry the previous track's
    // state.
    holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

  @Override
  public int getItemCount()
    {
    return playlist != null ? playlist.getCount() : 0;
    }
  }
