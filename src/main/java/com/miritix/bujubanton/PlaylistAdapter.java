package com.miritix.bujubanton;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

// SKELETON: signatures are the contract; bodies are to be written.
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
    ViewHolder(View view) { super(view); }
    }

  public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener, PlaylistContextMenuListener menuListener, Playlist playlist, int rowLayoutResId) { }

  public void setPlaylist(Playlist playlist) { }
  public Object getItem(int position) { return null; }

  @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }
  @Override public void onBindViewHolder(ViewHolder holder, int position) { }
  @Override public int getItemCount() { return 0; }
  }
