/*
 * Shows the conferences held by the application's ConferencesHandler through its adapter, with a
 * placeholder view when the list is empty. List clicks trigger nothing: the list is set
 * non-clickable, onListItemClick only calls the superclass, onItemClick is empty, and
 * onItemLongClick returns false. The lifecycle callbacks keep a foreground flag that isForeground
 * reports.
 */
package com.mellera.miroid.ui;

import android.app.ListActivity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mellera.miroid.ConferencesHandler;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

public class ConferencesActivity extends ListActivity implements
AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

  private ListView listView_;
  private ConferencesHandler handler_;

  private boolean isForeground_ = false;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    setContentView(R.layout.conferences);
    handler_ = MiroidApplication.getInstance().getConferencesHandler();
    listView_ = getListView();
    setListAdapter(handler_.getAdapter());
    listView_.setEmptyView(findViewById(R.id.conferences_scroll_empty_list));
    listView_.setClickable(false);

    // Makes the volume keys adjust the ring stream while this screen is active.
    setVolumeControlStream(AudioManager.STREAM_RING);
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
  }
  
  @Override
  public void onStart(){
    super.onStart();
    isForeground_ = true;
  }
  
  @Override
  public void onPause(){
    super.onPause();
    isForeground_ = false;
  }
  
  @Override
  public void onResume(){
    super.onResume();
    isForeground_ = true;
  }
  
  @Override
  public void onStop(){
    super.onStop();
    isForeground_ = false;
  }
  
  @Override
  public void onDestroy(){
    super.onDestroy();
  }
  
  public boolean isForeground(){
    return isForeground_;
  }
  
  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
      long id) {
    return false;
  }

  @Override
  public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
  }

}
