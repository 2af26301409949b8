package com.miritix.bujubanton;

// SKELETON: signatures are the contract; bodies are to be written.
public class Audio539784 extends AndromoActivity
  {
  volatile String lastFailedUrl;
  boolean showingTrackInfo;
  String mDialogPlaylistActivityTitle;
  String mDialogPlaylistActivityArtist;
  String mDialogPlaylistActivityAlbum;
  String mDialogPlaylistActivityYear;
  String mDialogPlaylistActivityDescription;
  String mDialogPlaylistActivityUrl;

  static void access$3300(Audio539784 screen, AudioItem item, ShoutcastMetadata metadata) { }
  static void access$5100(Audio539784 screen) { }
  static void access$5300(Audio539784 screen) { }
  static void access$5500(Audio539784 screen) { }

  @Override protected void setContentView() { setContentView(R.layout.audio_main); }
  @Override protected boolean isDetailActivity() { return false; }
  @Override protected boolean isParentReachable() { return false; }
  @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio539784_activity_title); }
  @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
  @Override protected boolean getHandleCustomWindowColor() { return false; }
  @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
  @Override protected boolean isToolbarEnabled() { return true; }
  }
