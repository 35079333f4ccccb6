/*
 * Runs one playlist screen: it builds or loads a Playlist, lists it in a RecyclerView, and drives
 * a control bar through a bound AudioService, while a bound AudioCacheService tracks which tracks
 * are stored on disk. onStart binds both services and registers four local receivers, and onStop
 * unbinds and unregisters them all and saves an expandable playlist first. The screen's `playlist`
 * and the service's own playlist are two separate objects, reconciled through matches(). Controls
 * and broadcasts act on this screen only while the service's list matches it. Long-pressing a row
 * opens a menu that leads to ringtone setting (behind two permission steps), sharing, a track-info
 * dialog, cache downloads and per-track playback commands. Shuffle and repeat modes are stored in
 * shared preferences, and the menus, icons and both playlists read them back from there.
 */
package com.mivorio.dev663676.app715551;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio233024 extends MivorioActivity
     implements View.OnClickListener,
                PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener {

  /**
   * Takes the local broadcasts that the audio service sends, registered in onStart and removed in
   * onStop, and copies them into the control bar. recyclerView is read without a null check, so it
   * relies on onCreate having set it.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every action is dropped unless the service's playlist matches this screen's playlist. This
      // keeps a track played from another list from overwriting these controls.
      boolean isPlaying = isCurrentPlaylistPlaying();
      if (!isPlaying) {
        return;
      }
      if ("com.mivorio.dev663676.app715551.broadcast.STATE_CHANGED".equals(action)) {
        String strState = intent.getStringExtra("com.mivorio.dev663676.app715551.extra.STATE");
        intent.getIntExtra("com.mivorio.dev663676.app715551.extra.PLAYER_TYPE", 0);
        // valueOf throws IllegalArgumentException for a string that names no PlaybackState, and
        // NullPointerException when the STATE extra is missing.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
        switch (state) {
          // A new track is loading: the title is taken from the service, the pause button is
          // shown, blinking stops, and the position shows 0.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            // onStop sets seekBar to null, so a broadcast that arrives later looks the view up
            // again before it resets it.
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTitleBlink();
            // statusText holds the last text given to setTrackTitle. The title is blanked on stop
            // unless it already shows the no-track string.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // updateServiceState reads the duration and position again and posts progressUpdater,
            // which keeps the seek bar moving once a second while the service plays.
            updateServiceState();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            // A blinking current-time view is the pause cue. Each of the other states calls
            // stopTitleBlink, which ends it and makes the view visible again.
            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;
          default:
            break;
        }
        // The rows show each item's playback state, so every state change redraws them all.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev663676.app715551.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position uses the same units as the seek bar's maximum, which updateServiceState
          // sets from getDuration().
          int seekPos = intent.getIntExtra("com.mivorio.dev663676.app715551.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTimeText(TimeFormat.format(seekPos));
        }
      } else if ("com.mivorio.dev663676.app715551.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev663676.app715551.extra.NOW_PLAYING_TEXT");
        // A null or empty text is replaced by the no-track string, so the title slot never goes
        // blank this way.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else if (audioService != null) {
          AudioService.PlaybackState state = audioService.getState();
          if (state == AudioService.PlaybackState.Stopped) {
            // This occurs when stream stops and switches back to "media info".
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlaying = "";
            }
          }
        }
        // The chosen text also goes into statusText, so it survives recreation through
        // onSaveInstanceState.
        setTrackTitle(nowPlaying);
      } else if ("com.mivorio.dev663676.app715551.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do for track changes.
      } else if ("com.mivorio.dev663676.app715551.broadcast.ERROR".equals(action)) {
        // An error message takes the title slot until the next title update; an error broadcast
        // without a message changes nothing.
        String error = intent.getStringExtra("com.mivorio.dev663676.app715551.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  /**
   * Runs in the background over the playlist to bring each item's cache record in line with the
   * files on disk and with the service's current playback. It returns a boxed Boolean that says
   * whether any record changed. The activity field must be set before execute(), as
   * cacheConnection does, and the task reads the activity's fields from its worker thread.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio233024 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean bUpdate = false;
      boolean bCacheEnabled;
      boolean bQueueEnabled;
      Playlist playlist = this.activity.playlist;

      // Without both a playlist and a connected cache service there is nothing to compare, so the
      // task returns false and no redraw follows.
      if (playlist != null && this.activity.cacheService != null) {
        bCacheEnabled = CachePolicy.isCacheEnabled();
        bQueueEnabled = CachePolicy.isQueueEnabled();
        AudioService audioService = this.activity.audioService;
        if (audioService != null) {
          String strUri;
          // The current item counts only while the service is playing this screen's list.
          // Otherwise AudioItem.empty() is the item each row is compared with.
          boolean bIsPlaylistPlaying = this.activity.playlist.matches(this.activity.audioService.getPlaylist());

          AudioItem currentItem = bIsPlaylistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int nSize = this.activity.playlist.size();
          // isCancelled() is checked on every step, so the cancel(true) call in onStop ends the
          // pass between items.
          for(int i = 0; i < nSize && !isCancelled(); ++i) {
            boolean bCacheRequired;
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              strUri = item.uri;
              boolean bIsItemCurrent = item.matches(currentItem);
              if (this.activity.cacheService.containsItem(strUri)) {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(strUri);
                // keepCached records stay downloaded only while caching is enabled and the file
                // exists. If either is missing, the record is marked not downloaded and a redraw
                // is requested.
                if (cacheItem.keepCached) {
                  // File should be cached
                  bCacheRequired = (bCacheEnabled && this.activity.cachedFileExists(cacheItem.fileName));
                  if (!bCacheRequired) {
                    this.activity.cacheService.setItemDownloaded(strUri, false);
                    bUpdate = true;
                  }
                } else {
                  // File should not be cached
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    bCacheRequired = (bCacheEnabled && this.activity.cachedFileExists(cacheItem.fileName));
                    if (bCacheRequired) {
                      // Go to "disabled" mode
                      this.activity.cacheService.setItemDownloaded(strUri, true);
                    } else {
                      this.activity.cacheService.setItemStatus(strUri, CacheItem.CacheState.NONE);
                    }
                    bUpdate = true;
                  }
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items start downloading only when queueing is enabled and the item is
                // cacheable and not a live stream. A PLAYING or STREAMING record whose item is no
                // longer the service's current one is set to STOPPED.
                if (bQueueEnabled && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    this.activity.cacheService.startDownload(item.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!bIsPlaylistPlaying || !bIsItemCurrent) {
                    this.activity.cacheService.setItemStatus(strUri, CacheItem.CacheState.STOPPED);
                    bUpdate = true;
                  }
                }
              }
              // The empty branch skips every item except the service's current item in this list.
              // That item gets STREAMING or PLAYING while the service plays, or PAUSED while it is
              // paused; any other service state leaves its record alone.
              if (!bIsPlaylistPlaying || !bIsItemCurrent) {
              } else if (this.activity.audioService.isPlaying()) {
                if (this.activity.audioService.isStreaming()) {
                  this.activity.cacheService.setItemStatus(strUri, CacheItem.CacheState.STREAMING);
                } else {
                  this.activity.cacheService.setItemStatus(strUri, CacheItem.CacheState.PLAYING);
                }
                bUpdate = true;
              } else if (this.activity.audioService.isPaused()) {
                this.activity.cacheService.setItemStatus(strUri, CacheItem.CacheState.PAUSED);
                bUpdate = true;
              }
            }
          }
        } else {
          // With no audio service bound, only the on-disk checks run, and play-state records are
          // left as they are.
          int nSize = this.activity.playlist.size();
          for(int i = 0; i < nSize && !isCancelled(); ++i) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String strUri = item.uri;
              if (this.activity.cacheService.containsItem(strUri)) {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(strUri);
                boolean bCacheRequired;
                if (cacheItem.keepCached) {
                  // File should be cached
                  bCacheRequired = (bCacheEnabled && this.activity.cachedFileExists(cacheItem.fileName));
                  if (bCacheRequired) {
                  } else {
                    this.activity.cacheService.setItemDownloaded(strUri, false);
                    bUpdate = true;
                  }
                } else {
                  // File should not be cached
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    bCacheRequired = (bCacheEnabled && this.activity.cachedFileExists(cacheItem.fileName));
                    if (bCacheRequired) {
                      // Go to "disabled" mode
                      this.activity.cacheService.setItemDownloaded(strUri, true);
                    } else {
                      this.activity.cacheService.setItemStatus(strUri, CacheItem.CacheState.NONE);
                    }
                    bUpdate = true;
                  }
                }
              }
            }
          }
        }
      }
      // AsyncTask is used here with raw Object parameters and results, so the flag is boxed for
      // onPostExecute.
      return new Boolean(bUpdate);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      boolean bUpdate = ((Boolean)result).booleanValue();
      // A cancelled task, or a pass that changed nothing, skips the redraw. recyclerView can be
      // missing if the activity is gone.
      if (!isCancelled() && bUpdate && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private static boolean debugEnabled = true;
  /**
   * One lookup shared by all instances, used only by isParentReachable.
   */
  private static MivorioActivity.ParentLookup parentLookup = new MivorioActivity.ParentLookup();
  /**
   * The swatch colour from onToolbarSwatchReady, applied as the control bar's background.
   */
  private int toolbarColor;
  /**
   * The trackInfo* fields hold the text for track-info dialog 2. showTrackInfo fills them,
   * onPrepareDialog reads them, and they pass through the saved instance state so a recreated
   * screen can show the dialog again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info dialog 3 is fetching. It is saved as "GettingTrackInfo"; when it is
   * restored non-null, onCreate loads the playlist with a maximum age of 0.
   */
  AudioItem pendingItem;
  /**
   * The running info task. The progress dialog's cancel listener and onDestroy cancel it and set
   * it to null.
   */
  TrackInfoTask currentTask;
  /**
   * isNewHtml compares stream URIs against this. A URI equal to it is not fetched again, and
   * showTrackInfo gets empty metadata instead. It is volatile so that a value written on another
   * thread is seen on the main thread.
   */
  volatile String lastBadHtml;
  /**
   * Mirrors the last title text, even when the title view is missing. It is saved as "StatusText"
   * and compared with the no-track string to decide whether a title may be replaced.
   */
  private String statusText;
  /**
   * True when the playlist comes through the manager service rather than straight from resources.
   * Only then does onStop save it and onRestart reload or expand it.
   */
  private boolean playlistExpandable;
  /**
   * A request to play track 0 once a service and playlist exist. onServiceConnected or
   * refreshPlaylistView clear it after acting on it.
   */
  private boolean autoPlayPending;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
   */
  private boolean retainingInstance;
  int trackInfoScrollY;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * refreshMenuItem exists only after onCreateOptionsMenu has run with refreshNeeded set.
   * refreshActive records a request to show refresh progress that was made before the menu
   * existed, so the request is applied when the menu is built.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshActive;
  private boolean refreshNeeded;
  boolean showingTrackInfo;
  /**
   * This screen's list. It may be replaced by the service's instance when the two match, or by the
   * manager's list when a load or expand finishes.
   */
  private Playlist playlist;
  /**
   * Taken from the binder in onServiceConnected. It is null before the first connection and again
   * after onDestroy.
   */
  private AudioService audioService;
  private BindingTask pendingPlaylistTask;
  /**
   * The view fields are looked up lazily. onStop sets seekBar and trackTitleView to null so that
   * the next use finds them again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View trackInfoView;
  /**
   * The most recent cache sync. Each cache connection starts a new one, and onStop cancels it.
   */
  private CacheSyncTask syncTask;
  private AudioCacheService cacheService;
  /**
   * -1 means not read yet; onCreate fills it from AppInfo, and it is passed to AppInfo.getAppName
   * when the share text is built.
   */
  int themeColor = -1;
  /**
   * The ringtone type (1 ringtone, 2 notification, 3 alarm) and the track, kept while permission
   * screens are shown. -1 in both means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
   * it.
   */
  private Toast toast = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Starting colours for the controls; applyToolbarTheme overwrites both.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBinding means bindService has been called, and serviceBound means the connection
   * arrived. Together they stop onStart and playTrack from binding twice and tell onStop whether
   * to unbind.
   */
  private boolean serviceBinding = false;
  private boolean serviceBound = false;
  private boolean cacheBound;
  private AudioServiceReceiver audioReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * These flags decide which ringtone, notification, alarm and share entries the context menu
   * offers and which of those actions onContextItemSelected carries out.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareMenuShown = true;
  /**
   * Flipped on every blinker tick to alternate the time view between visible and invisible.
   */
  private boolean titleBlinkOn = false;
  /**
   * Created during field initialisation, so it posts to the thread that builds the activity.
   */
  private final Handler handler = new Handler();
  /**
   * The display rotation read in onCreate; -1 until then.
   */
  private int rotation = -1;
  /**
   * The track index from the launching intent's "AutoPlayTrack" extra. -1 means no request.
   */
  private int autoPlayTrack = -1;
  /**
   * On connect it stores the service, refreshes the controls, reconciles the two playlists, and
   * then performs at most one pending autoplay.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // Assumes the binder is a ServiceBinder whose serviceRef yields the AudioService.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      updateServiceState();
      // Restarts the pause blink when reconnecting to a paused service that is playing this
      // screen's list.
      if (audioService != null && isCurrentPlaylistPlaying()) {
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Paused) {
          if (titleBlinker != null) {
            titleBlinker.start();
          }
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no list, or an empty one, receives this screen's list with resume turned
        // off.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setResumePlayback(false);
        } else {
          // When the lists match, the screen adopts the service's instance, so both share one
          // current index and the adapter is pointed at it. When they differ, the service keeps
          // its own list and nothing changes here.
          if (playlist.matches(servicePlaylist)) {
            // The playlists match, so use the service's version.
            playlist = servicePlaylist;
            audioService.resumePosition = 0;
            audioService.setResumePlayback(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
      
        // Autoplay sits inside the playlist check. If the playlist has not loaded yet, the request
        // stays set for refreshPlaylistView to handle after the load.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // Icons are drawn from the stored preferences even when no playlist exists yet.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  /**
   * On connect it switches the cache service to "audio_cache.dat", loads this screen's index (for
   * screenId "233024", "Audio233024_cache.dat"), then starts a sync pass over the playlist.
   * switchFile runs before load.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
      cacheBound = true;
      cacheService.switchFile("audio_cache.dat");
      cacheService.load("Audio" + screenId() + "_cache.dat");
      syncTask = new CacheSyncTask();
      syncTask.activity = Audio233024.this;
      syncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flags are reset. cacheService keeps its last reference, and cachedFileExists
      // keeps using it.
      cacheBound = false;
      pendingPlaylistTask = null;
    }
  };
  /**
   * The runnable alternates the current-time view between visible and invisible, flipping
   * titleBlinkOn on each call. It runs only after the time view has been found.
   */
  private Blinker titleBlinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        int visibility;
        if (titleBlinkOn) {
          visibility = View.VISIBLE;
        } else {
          visibility = View.INVISIBLE;
        }
        currentTimeView.setVisibility(visibility);
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });
  /**
   * Polls the service's position and posts itself again every 1000 ms while the service plays;
   * once playback stops, the next run does not post again. A position of -1 is written to the bar
   * as is and shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar == null) {
        return;
      }
      int position = audioService.getCurrentPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormat.format(position));
      } else {
        seekBar.setProgress(position);
        setCurrentTimeText("0:00");
      }
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  /**
   * Builds "title (artist, album, year)" and leaves out the empty parts. For example, title
   * "Song", artist "A" and year "1999" give "Song (A, 1999)". A remote item gets " " plus its URI
   * appended. The result is formatted into the listening_to string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          String info = title + " (";
          if (hasArtist) {
            info += artist;
            if (hasAlbum) {
              info += ", " + album;
            }
            if (hasYear) {
              info += ", " + year;
            }
          } else if (hasAlbum) {
            info += album;
            if (hasYear) {
              info += ", " + year;
            }
          } else if (hasYear) {
            info += year;
          }
          title = info + ")";
        }
        // A remote item's URI always follows its title, so shared text points to the source.
        boolean isRemote = item.isRemote();
        if (isRemote) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        nowPlaying = title;
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          nowPlaying = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Sets a ringtone of the given type after making sure external storage may be written. If
   * permission is granted, the work starts now and the pending fields are cleared. Otherwise a
   * rationale dialog or the system request is shown, and onRequestPermissionsResult finishes the
   * job with the stored track.
   */
  private void setRingtoneAfterPermission(int type, int trackIndex) {
    pendingRequestCode = type;
    pendingTrackIndex = trackIndex;
    boolean granted = false;
    if (ContextCompat
            .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // Both dialog buttons share this listener. Only the positive button goes on to the
            // system request, and it uses the stored pendingRequestCode as the request code.
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio233024.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        // The request code is the ringtone type (1 to 3), so onRequestPermissionsResult can map
        // the answer back to a RingtoneManager type.
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      granted = true;
    }
    if (granted) {
      // Types other than 1 to 3 start nothing, but the pending fields are still cleared.
      switch (type) {
        case 1:
          startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Hooks through which a subclass screen (Audio233022, Audio233030) gives its own data, resources,
   * playlist manager and track-info helpers; file names, asset folder and manager actions follow.
   */
  protected String screenId() { return "233024"; }
  protected int titleRes() { return R.string.Audio233024_activity_title; }
  protected int rowLayoutRes() { return R.layout.audio_list_row_audio233024; }
  protected int filesRes() { return R.array.Audio233024_track_files; }
  protected int titlesRes() { return R.array.Audio233024_track_titles; }
  protected int descriptionsRes() { return R.array.Audio233024_track_descriptions; }
  protected int typesRes() { return R.array.Audio233024_track_types; }
  /**
   * managerPrefix() comes before every manager action and broadcast name. For example, prefix +
   * "action.LOAD" and prefix + "broadcast.PLAYLIST_LOADED" are used by loadPlaylist and onStart.
   */
  protected Class<?> managerClass() { return Audio233024_PlaylistManager.class; }
  protected String managerPrefix() { return Audio233024_PlaylistManager.getActionPrefix(); }
  protected Intent managerLoadIntent(String file) { return Audio233024_PlaylistManager.createLoadIntent(this, file); }
  protected Playlist managerPlaylist() { return Audio233024_PlaylistManager.getCurrentPlaylist(); }
  protected void setManagerPlaylist(Playlist list) { Audio233024_PlaylistManager.setCurrentPlaylist(list); }
  protected PlaylistStatus playlistStatus() { return Audio233024_PlaylistManager.loadStatus(this); }
  protected boolean isPlaylistLoading() { return Audio233024_PlaylistManager.isLoading(this); }
  protected boolean isPlaylistExpanding() { return Audio233024_PlaylistManager.isExpanding(this); }
  protected boolean isPlaylistSaving() { return Audio233024_PlaylistManager.isSaving(this); }
  protected ItemCallback streamInfoCallback(AudioItem item) { return new Audio233024ResultListener(this, item); }
  protected TrackInfoCallback trackInfoCallback(AudioItem item) { return new Audio233024TrackInfoCallback(this, item); }
  protected Runnable trackInfoFallback(AudioItem item) { return new Audio233024LoadRunnable(this, item); }
  protected Runnable trackInfoError() { return new Audio233024ErrorRunnable(this); }

  /**
   * Asks the manager service to load "Audio<screenId>_playlist.json" if it is no older than
   * maxAgeMillis. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as
   * PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent(managerPrefix() + "action.LOAD", null, this, managerClass());
    intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME", "Audio" + screenId() + "_playlist.json");
    intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Clears the running task and pending item at once, then posts the dialog work to the handler. A
   * caller on any thread therefore ends up updating the dialogs on the handler's thread.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
    currentTask = null;
    pendingItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable(){
        @Override
        public final void run() {
          String shoutcast;
          removeDialog(3);
          // Metadata counts as missing when it is null or is the very instance returned by
          // ShoutcastMetadata.empty(); in that case only the item's title is shown.
          if (metadata == null || metadata == ShoutcastMetadata.empty()) {
            trackInfoTitle = item.title;
            shoutcast = "";
          } else {
            // The stream's song title is placed below the item title, separated by one blank line.
            String endl = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + endl + endl + metadata.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }

            // A non-zero status counts as online. Listener counts and bitrate follow, one to a
            // line.
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    endl +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    endl +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    endl +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    endl +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
          }
          trackInfoShoutcast = shoutcast;
          // Artist, album and year are cleared, so onPrepareDialog hides those three sections for
          // this kind of info.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // showDialog(2) leads to onPrepareDialog, which copies the fields set above into the
          // dialog's views.
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Only SEQUENTIAL and other modes reset the drawable. SHUFFLE keeps the drawable and only
   * changes the tint to activeColor.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleBtn != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
           color = activeColor;
          break;
        default:
          shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the local list and to the service's list. The service's list is shuffled
   * only when its order differs from the local list's. When both are the same object, it has just
   * been shuffled once, hasSameOrder is true, and it is not shuffled a second time. The mode is
   * stored under "PLAYLIST_MODE" with commit().
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist serviceList = null;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }
    if (serviceList != null) {
      serviceList.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean isEqual = false;
        if (playlist != null) {
          isEqual = serviceList.hasSameOrder(playlist);
        }
        if (!isEqual) {
          serviceList.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }
  
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatBtn != null) {
      int color;
      switch (mode) {
        case OFF:
          repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        case ONE_TRACK:
          repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case ALL_TRACKS:
          repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
          repeatBtn.setColorFilter(color);
          color = activeColor;
          break;
        default:
          repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sends the mode to the service through its setter, sets the local list's field, and stores it
   * under "REPEAT_MODE", which getRepeatMode reads.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String text) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * Both buttons get onOkListener, which tells them apart by the `which` argument. Dismissing the
   * dialog goes to onCancelListener.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener onOkListener,
                                    DialogInterface.OnCancelListener onCancelListener) {
    (new AlertDialog.Builder(this)).setMessage(message).
            setPositiveButton(android.R.string.ok, onOkListener).
            setNegativeButton(android.R.string.cancel, onOkListener).
            setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * The pause button shows only when `playing` is true and the service's list matches this
   * screen's; otherwise the play button shows. For example, if the service plays another screen's
   * list, playing=true but the lists don't match, so play stays visible.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean isCurrentPlaying = playing && isCurrentPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      int visibility;
      if (isCurrentPlaying) {
        visibility = View.GONE;
      } else {
        visibility = View.VISIBLE;
      }
      playButton.setVisibility(visibility);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isCurrentPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False when no cache service is bound or no file name is recorded; otherwise the answer depends
   * on the file being present at the service's path.
   */
  private boolean cachedFileExists(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Any non-null URI that differs from lastBadHtml counts as new, including any URI while
   * lastBadHtml is still null.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * From API 23, setting a ringtone needs the user to allow writing system settings. The positive
   * button opens that settings page for this package with request code 50, and onActivityResult
   * carries on from there using the stored type and track.
   */
  private void requestWriteSettingsPermission(final int type, final int trackIndex) {
    pendingRequestCode = type;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev663676.app715551"));
            startActivityForResult(intent, 50);
            return;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }}, new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
    });
  }

  /**
   * Gives the service newPlaylist while keeping its current track. If the service's list is not
   * identical to `playlist` and does not match newPlaylist, nothing happens. Otherwise the
   * service's index is kept if it still points at the service's current item; if not, the item is
   * looked up in the new list, first by item and then by URI, and the index is applied only if
   * valid. The player state is copied over, and the list is installed with resumePosition 0.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepareMerge();
        // Callers set `playlist` to the new list before calling, so this compares the service's
        // list with the new list itself.
        if (!servicePlaylist.isIdentical(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int trackIndex = servicePlaylist.getCurrentIndex();
          if (trackIndex == -1
                  || !AudioItem.same(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              trackIndex = newPlaylist.indexOf(currentTrack);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // A service with no playlist skips the index work and just receives newPlaylist on the
        // next line.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }
  
  /**
   * Empty or null text shows nothing, which lets callers pass null for a silent change.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }
  
  /**
   * A swatch of -1 means the active colour comes from the toolbar theme's foreground colour, or
   * keeps its previous value if there is no such theme. The inactive colour is the theme's dimmed
   * version of the active one, or equal to it. Playback controls and times get the active colour;
   * the shuffle and repeat icons get the inactive one until their update methods tint them again.
   */
  private void applyToolbarTheme(int swatch) {
    int color;
    int toolbarTheme;
    if (swatch == -1) {
      int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        color = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, theme));
        activeColor = color;
      }
    } else {
      activeColor = swatch;
    }
    inactiveColor = activeColor;
    toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      color = ThemeUtils.getDimmedColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
      inactiveColor = color;
    }
    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(activeColor);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(activeColor);
    }
    ImageView prevIcon = (ImageView) findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIcon = (ImageView) findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(activeColor);
    }
  }

  /**
   * Checks in order that external storage is mounted, that a playlist exists, that the index is
   * valid, that the item is not a live stream, and, for ringtones only, that the device has phone
   * service. Each failure shows a long toast. If every check passes, SetRingtoneService gets the
   * item, the list's folder and the type.
   */
  private void startSetRingtone(int trackIndex, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev663676.app715551.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev663676.app715551.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev663676.app715551.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
            Toast.LENGTH_LONG).show();
  }

  /**
   * The view is looked up only once and then reused; if it is not in the layout, the text is
   * dropped.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }
  
  /**
   * Sets the local index, reads the item from the adapter, and, only when both the item and the
   * service exist, installs this list in the service and sends a play command with the index. If
   * no connection has arrived yet, it binds. trackTitleView is cleared so that the next title
   * update looks it up again.
   */
  private void playTrack(int trackIndex){

    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(trackIndex);
    }

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setResumePlayback(false);
      Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev663676.app715551.extra.TRACK_INDEX", trackIndex);
      startService(playIntent);
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
      } else {
        updateServiceState();
      }
    }
  }

  /**
   * Lowercases "Audio" and adds "_event", so the result is "audio_event".
   */
  private static String getAnalyticsEventName() {
    String eventName = "Audio";
    return eventName.toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its label for toasts. Any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeLabel(int type) {
    int stringRes;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        stringRes = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringRes = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringRes = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(stringRes);
  }
  
  /**
   * statusText is updated even when the view is missing, so saved state and no-track comparisons
   * still see the text.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Puts a fresh list, built from the asset folder (for screenId "233024":
   * "Audio233024/playlist_715551_663676_233024") with the stored modes, into the manager. It then
   * asks the manager to fill that list from the resource arrays and save it afterwards.
   * PLAYLIST_EXPANDED delivers the result, and the refresh progress shows meanwhile.
   */
  private void expandPlaylist() {

    Intent intent = new Intent(managerPrefix() + "action.EXPAND", null, getApplicationContext(), managerClass());
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

    builder.assetPath = "Audio" + screenId() + "/playlist_715551_663676_" + screenId();
    builder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();

    builder.ownerClassName = (this.getClass().getName());
    setManagerPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILES_RES_ID", filesRes());
    intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.TITLES_RES_ID", titlesRes());
    intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsRes());
    intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesRes());
    intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME", "Audio" + screenId() + "_playlist.json");
    intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    updateRefreshMenu();
  }

  /**
   * Creates the adapter or points the existing one at `playlist`, scrolls to the saved
   * "listIndex", then handles one pending autoplay. It plays when the service is stopped, or
   * paused on a different list, and clears the request either way. For example, with autoPlayTrack
   * 3 and the service playing another list, nothing plays and the request is dropped.
   */
  @SuppressWarnings("unchecked")
  void refreshPlaylistView() {

    if (recyclerView == null) {
        return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayoutRes()));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }


    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    if (playlist == null || audioService == null) {
      return;
    }

    Playlist servicePlaylist;
    boolean sameList;
    if (autoPlayTrack >= 0) {
      servicePlaylist = audioService.getPlaylist();
      sameList = playlist.matches(servicePlaylist);
      if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
      autoPlayPending = false;
    } else if (autoPlayPending) {
      servicePlaylist = audioService.getPlaylist();
      sameList = playlist.matches(servicePlaylist);
      if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
        playTrack(0);
      }
      autoPlayPending = false;
    }
  }

  /**
   * The file name does not include screenId, so every screen built on this code reads and writes
   * the same shuffle and repeat modes.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev663676.app715551.AudioActivity", MODE_PRIVATE);
  }

  /**
   * With prefs present, the default "OFF" makes name non-null, and valueOf throws for a stored
   * name that is not a RepeatMode. The list and service fallbacks apply only when no preferences
   * object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    String name = null;
    if (prefs != null) {
      name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
    }
    Playlist.RepeatMode value = null;
    if (name != null) {
      value = Playlist.RepeatMode.valueOf(name);
    }
    if (value == null) {
      value = Playlist.RepeatMode.OFF;
      if (playlist != null) {
        value = playlist.repeatMode;
      } else if (audioService != null) {
        value = audioService.getRepeatMode();
      }
    }
    return value;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getPrefs();
    String name = null;
    if (prefs != null) {
      name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
    }
    Playlist.ShuffleMode value = null;
    if (name != null) {
      value = Playlist.ShuffleMode.valueOf(name);
    }
    if (value == null) {
      value = Playlist.ShuffleMode.SEQUENTIAL;
      if (playlist != null) {
        value = playlist.shuffleMode;
      } else if (audioService != null) {
        value = audioService.getShuffleMode();
      }
    }
    return value;
  }

  /**
   * Saves the first fully visible row, with RecyclerView.NO_POSITION (-1) stored as 0, plus the
   * list's player state and current index, in this activity's own preferences. Nothing is saved
   * before the layout manager exists.
   */
  void savePlaybackPosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True whenever the service's list matches this screen's list, whether the service is playing,
   * paused or stopped.
   */
  private boolean isCurrentPlaylistPlaying() {
    boolean isPlaying = false;
    if (audioService != null) {
      if (playlist != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (playlist.matches(servicePlaylist)) {
          isPlaying = true;
        }
      }
    }
    return isPlaying;
  }

  /**
   * Before API 23 there is no runtime switch for this, so the answer is always true.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Only a TelephonyManager that reports PHONE_TYPE_NONE gives false; a missing manager counts as
   * having phone service.
   */
  private boolean hasPhoneService() {
    boolean hasService = true;
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        hasService = false;
      }
    }
    return hasService;
  }

  /**
   * Expands the refresh item's action view at once when the item exists. Otherwise it sets
   * refreshActive, and onCreateOptionsMenu calls this method again once the item exists.
   */
  private void updateRefreshMenu() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshActive = false;
    } else {
      refreshActive = true;
    }
  }

  private void hideRefreshMenu() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshActive = false;
  }

  /**
   * Rebuilds the whole control bar from the service. Without a service or a matching list, it
   * disables the seek bar, zeroes both times, shows the no-track title and redraws the rows.
   * Otherwise the bar's maximum is the duration, position and total come from the service, and the
   * one-second updater starts if the service is playing.
   */
  private void updateServiceState() {

    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    if (audioService == null || !isCurrentPlaylistPlaying()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);

      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");

      setTrackTitle(getString(R.string.no_track));
      stopTitleBlink();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }

    seekBar.setEnabled(true);
    if (audioService.isPrepared()) {
      seekBar.setMax(audioService.getDuration());

      // A title is replaced only if none was shown yet or it shows no-track, so a title set by a
      // broadcast is not overwritten.
      if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
        setTrackTitle(audioService.getNowPlayingText());
      }
      int position = audioService.getCurrentPosition();
      String positionText;
      if (position != -1) {
        seekBar.setProgress(position);
        positionText = TimeFormat.format(position);
      } else {
        seekBar.setProgress(0);
        positionText = "0:00";
      }
      setCurrentTimeText(positionText);

      String durationText = "0:00";
      // getDuration() is read again here; a value of -1 leaves the total as "0:00".
      position = audioService.getDuration();
      if (position != -1) {
        durationText = TimeFormat.format(position);
      }
      setTotalTimeText(durationText);

      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    } else {
      seekBar.setProgress(0);
    }
    // A new listener is set on each call. User drags seek the service only while this list
    // matches, but the time text always follows the thumb.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser || audioService == null) {
          return;
        }
        if (isCurrentPlaylistPlaying()) {
          audioService.seekTo(progress);
        }
        setCurrentTimeText(TimeFormat.format(progress));
      }

      @Override
      public final void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public final void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * Gives the manager the current list, then sends SAVE for the same file that loadPlaylist and
   * expandPlaylist use.
   */
  private void savePlaylist() {

    Intent intent = new Intent(managerPrefix() + "action.SAVE", null, this, managerClass());

    intent.putExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.FILENAME", "Audio" + screenId() + "_playlist.json");
    setManagerPlaylist(playlist);

    startService(intent);
  }

  /**
   * If the time view was never found, the blinker keeps running.
   */
  void stopTitleBlink() {
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void onPlaylistItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0){
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each menu entry encodes the action in its group id and the track position in its item id, and
   * onContextItemSelected decodes both. The ringtone entry also needs phone service; the
   * track-info entry appears only when the item exists.
   */
  @Override
  public final void onPlaylistItemMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed && hasPhoneService()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(titleRes());
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Asks the shared lookup, with the key "material", whether the parent screen can be reached.
   */
  @Override
  protected boolean isParentReachable() {
    return parentLookup.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Request code 50 is the write-settings page opened by requestWriteSettingsPermission. If the
    // user allowed it and a request is stored, the flow goes on to the storage check; otherwise
    // the stored request is dropped.
    switch (requestCode) {
      case 50:
        // Returning from the write settings screen
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            setRingtoneAfterPermission(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play sends the local list's current index (0 when there is no list) with player type 0. Prev
   * and next command the service only when it plays this list; otherwise they just move the local
   * index and redraw the rows.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
          int trackIndex = 0;
          if (playlist != null) {
            trackIndex = playlist.getCurrentIndex();
          }
          playIntent.putExtra("com.mivorio.dev663676.app715551.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        boolean isPlaying = isCurrentPlaylistPlaying();
        if (isPlaying) {
          Intent prevIntent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
          startService(prevIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        boolean isPlaying = isCurrentPlaylistPlaying();
        if (isPlaying) {
          Intent nextIntent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
          startService(nextIntent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between two states. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
        // OFF, and each change is announced by a toast.
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            return;
        }
      }
    }
  }

  /**
   * An item id of -1 goes to the parent unchanged. Otherwise the group id picks the action and the
   * item id is the track position set in onPlaylistItemMenu. Groups 1 to 3 go through the
   * write-settings check before the storage check.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean valueHandled = true;
    int itemId = item.getItemId();
    if (itemId == -1) {
      valueHandled = super.onContextItemSelected(item);
    } else {
      // Whether the analytics names should be looked up for this action
      boolean trackSupported = false;
      int groupId = item.getGroupId();
      switch (groupId) {
        case 1:
          // Ringtone
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              setRingtoneAfterPermission(1, itemId);
            } else {
              requestWriteSettingsPermission(1, itemId);
            }
          }
          break;
        case 2:
          // Notification
          if (notificationAllowed) {
            if (canWriteSettings()) {
              setRingtoneAfterPermission(2, itemId);
            } else {
              requestWriteSettingsPermission(2, itemId);
            }
          }
          break;
        case 3:
          // Alarm
          if (alarmAllowed) {
            if (canWriteSettings()) {
              setRingtoneAfterPermission(3, itemId);
            } else {
              requestWriteSettingsPermission(3, itemId);
            }
          }
          break;
        // The share text is built the same way as the options-menu share, with the app name as the
        // fallback when the text is empty.
        case 4: {
          // Share
          Intent shareIntent = null;
          if (shareAllowed) {
            int errorRes = 0;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null) {
                String songDescription = buildNowPlayingText(audioItem);
                if (songDescription.length() == 0) {
                  String appName = AppInfo.getAppName(this, themeColor);
                  songDescription = getString(R.string.listening_to, appName);
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, songDescription);
              } else {
                errorRes = R.string.error_could_not_get_selected_item;
              }
            } else {
              errorRes = R.string.error_no_playlist;
            }
            if (errorRes != 0) {
              Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        }
        // This sets pendingItem and opens progress dialog 3. Its onPrepareDialog starts the fetch
        // that ends in showTrackInfo.
        case 6:
          // Shoutcast metadata "track info":
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              pendingItem = audioItem;
              showDialog(3);
            }
          }
          break;
        // Builds a play intent for this track and wraps it in a PendingIntent with a fresh request
        // id. PendingIntents that differ only in extras would otherwise be treated as the same
        // one. The cache service, bound or started with DOWNLOAD, fires it, and a nested
        // PendingIntent lets the playlist be reloaded from its file.
        case 11:
          // Play without caching
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                int requestId = IdGenerator.nextId();

                String title = audioItem.title;
                Intent playIntent = new Intent("com.mivorio.dev663676.app715551.audio.action.PLAY", null, this,
                        AudioService.class);
                playIntent.putExtra("com.mivorio.dev663676.app715551.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                  playIntent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYLIST_MANAGER_PREFIX",
                        managerPrefix());
                if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.mivorio.dev663676.app715551.extra.TITLE", title);
                }
                Intent loadIntent = managerLoadIntent("Audio" + screenId() + "_playlist.json");
                playIntent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                PendingIntent playIntentPending = PendingIntent.getService(this, requestId, playIntent, 0);

                if (playIntentPending == null) {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                } else {
                  trackSupported = true;
                  if (cacheService != null) {
                    cacheService.download(audioItem.uri, false, true, playIntentPending);
                  } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev663676.app715551.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev663676.app715551.extra.FROM_URI", audioItem.uri);
                    cacheIntent.putExtra("com.mivorio.dev663676.app715551.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.mivorio.dev663676.app715551.extra.AUTOPLAY_INTENT", playIntentPending);
                    startService(cacheIntent);
                  }
                }
              }
            }
          }
          break;
        // Only cacheable items that are not live streams are downloaded. Without a bound cache
        // service, the same request is sent as a started-service intent.
        case 12:
          // Cache file
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isCacheable()) {
              if (!audioItem.type.isLiveStream()) {
                if (cacheService != null) {
                  cacheService.startDownload(audioItem.uri);
                } else {
                  Intent cacheIntent = new Intent("com.mivorio.dev663676.app715551.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.mivorio.dev663676.app715551.extra.FROM_URI", audioItem.uri);
                  cacheIntent.putExtra("com.mivorio.dev663676.app715551.extra.AUTOPLAY", false);
                  startService(cacheIntent);
                }
              }
            }
          }
          break;
        case 13:
          // Cancel download
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case 14:
        case 15:
          // Play track
          trackSupported = true;
          playTrack(itemId);
          break;

        // Pause, stop and reset act on playback only when this list is the service's list and the
        // chosen row is its current track.
        case 16:
          // Pause track
          if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            boolean listsMatched = playlist.matches(serviceList);
            boolean trackMatches = listsMatched && playlist.isCurrentIndex(itemId);
            if (listsMatched && trackMatches) {
              audioService.resumePosition = 0;
              audioService.setResumePlayback(false);
              Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 17:
          // Stop track
          if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isCurrent = playlist.matches(servicePlaylist);
            boolean isTargetTrack = isCurrent && playlist.isCurrentIndex(itemId);
            if (isCurrent && isTargetTrack) {
              audioService.resumePosition = 0;
              audioService.setResumePlayback(false);
              Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 18:
          // Reset track to beginning
          if (audioService != null && playlist != null) {
            boolean changed = false;
            Playlist serviceList = audioService.getPlaylist();
            boolean sameList = playlist.matches(serviceList);
            boolean sameTrack = sameList && playlist.isCurrentIndex(itemId);
            // For the current track, the service seeks to 0 and the cached progress is reset. For
            // any other track, only the cached progress is reset, which requires a bound cache
            // service.
            if (sameList && sameTrack) {
              audioService.resumePosition = 0;
              audioService.setResumePlayback(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setItemProgress(playlist.getItemKey(itemId), 0);
              }
              changed = true;
            } else {
              if (cacheService != null) {
                cacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                changed = true;
              }
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          // Delete cached file
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCached(audioItem.uri);
              } else {
                Intent deleteIntent = new Intent("com.mivorio.dev663676.app715551.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev663676.app715551.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
              }
            }
          }
          break;
        default:
          valueHandled = super.onContextItemSelected(item);
          break;
      }
      // Only the play-without-caching and play actions look up the analytics names.
      if (trackSupported) {
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    return valueHandled;
  }

  /**
   * Inflates the control stub and wires its buttons, sets up the list, restores saved dialog and
   * refresh state, reads an autoplay request, then builds or loads the playlist. It finishes with
   * the volume stream, the content ad, the rotation and the control colours.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(titleRes());

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prev = (ImageButton)findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }

    ImageButton next = (ImageButton)findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // recyclerView is used without a null check here and in many other methods, so the layout must
    // contain R.id.recycler.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
        themeColor = AppInfo.getThemeColor(this);
    }

    boolean trackInfoPending = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // These keys must match those written in onSaveInstanceState; "LastBad7Html" is spelled the
      // same in both places.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoPending = (pendingItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }


    Intent intent = getIntent();
    if (intent != null && savedInstanceState == null) {
      // -1 means no track was requested; refreshPlaylistView or onServiceConnected consumes the
      // value. It is read on a fresh start only, so a recreated screen does not play it again.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // If no manager load is running, an expandable list is loaded through the manager, and any
    // other list is built straight from the resource arrays and shown. If a load is already
    // running, this screen waits for its broadcast, recomputes the flags only on a fresh start,
    // and shows refresh progress while an expand is running.
    if (!isPlaylistLoading()) {
      playlistExpandable = Playlist.isExpandable(this, typesRes(), filesRes());
      if (!playlistExpandable) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.assetPath = "Audio" + screenId() + "/playlist_715551_663676_" + screenId();
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, filesRes(), titlesRes(),
                descriptionsRes(), typesRes());
        resourceBuilder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = this.getClass().getName();
        playlist = resourceBuilder.build();

        refreshPlaylistView();
      } else {
        // 24*60*60*1000 = 86,400,000 ms, one day. It drops to 0 when a track-info dialog has to be
        // restored, so the list is read again.
        long maxAge = 24 * 60 * 60 * 1000;
        if (showingTrackInfo || trackInfoPending) {
          maxAge = 0;
        }
        refreshNeeded = true;
        loadPlaylist(maxAge);
      }
    } else {
      if (savedInstanceState == null){
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, typesRes(), filesRes());
      }
      if (isPlaylistExpanding()) {
        updateRefreshMenu();
      }
    }

    // Volume keys on this screen adjust music volume rather than the ringer.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.showContentAd(this, contentAdLayout);

    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    if (wm != null) {
      Display display = wm.getDefaultDisplay();
      if (display != null) {
        rotation = display.getRotation();
      }
    }
    // -1 makes the colours come from the toolbar theme until onToolbarSwatchReady supplies a
    // swatch colour.
    applyToolbarTheme(-1);
  }

  /**
   * Dialog 2 inflates the track-info view once and keeps it in trackInfoView, which
   * onPrepareDialog and onSaveInstanceState use. Closing it by OK or cancel clears
   * showingTrackInfo so that it is not shown again after recreation. Dialog 3 is the indeterminate
   * progress shown while info loads.
   */
  @Override
  protected Dialog onCreateDialog(int id) {

    switch (id) {
      case 2: {
        // Track info
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
      }
      case 3: {
        // Getting track info
        ProgressDialog progDialog = new ProgressDialog(this);
        progDialog.setMessage(getString(R.string.getting_track_info));
        progDialog.setIndeterminate(true);
        progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog stops the task and removes the dialog, so its next
            // showDialog(3) is built fresh. Without a running task, the dialog is only dismissed.
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        return progDialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * The share item is forced into the action bar. The refresh item stays only when refreshNeeded
   * is set, and a pending progress request is applied at once. The menu is finally passed to the
   * parent's three-argument version.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuShown) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshActive){
        updateRefreshMenu();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.showContentAd(this, contentAdLayout);
  }

  /**
   * Cancels any info fetch and drops the service reference. Unbinding itself happens in onStop.
   */
  @Override
  protected void onDestroy() {
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Shuffle entries, and repeat entries when there is no playlist, set the mode where they can and
   * then return the parent's result. Share builds its text from the prepared service track, or
   * else from the list's current item, and falls back to the app name.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean used = true;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
        savePlaybackPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        used = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        used = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          used = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          used = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          used = false;
        }
        break;
      case R.id.share:
        Intent shareIntent;
        String songDescription = "";
        if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            songDescription = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (songDescription.length() > 0) {
              songDescription += " ";
            }
            songDescription += currentItem.uri;
          }
        } else if (playlist != null) {
          int trackIndex = playlist.getCurrentIndex();
          if (trackIndex != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            songDescription = buildNowPlayingText(currentItem);
          }
        }
        if (songDescription.length() == 0) {
          String appName = AppInfo.getAppName(this, themeColor);
          songDescription = getString(R.string.listening_to, appName);
        }
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, songDescription);
        startActivity(shareIntent);
        break;
      default:
        used = false;
        break;
    }
    if (!used) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      } else {
        return false;
      }
    } else {
      return true;
    }
  }

  /**
   * The list position is saved each time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackPosition();
    retainingInstance = false;
  }

  /**
   * For dialog 2, each section (artist, album, year, stream info, description) shows its heading,
   * rule and text only when the text is non-empty, and the saved scroll offset is restored after
   * layout. For dialog 3, it starts the fetch that fits the pending item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {

    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {

        TextView mdTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (mdTitleText != null) {
          String text;
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            text = trackInfoTitle;
          } else {
            text = getString(R.string.track_has_no_title);
          }
          mdTitleText.setText(text);
        }

        View mdHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View mdLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView mdView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (mdHeadingView != null) {
            mdHeadingView.setVisibility(View.VISIBLE);
          }
          if (mdLineView != null) {
            mdLineView.setVisibility(View.VISIBLE);
          }
          if (mdView != null) {
            mdView.setText(trackInfoArtist);
            mdView.setVisibility(View.VISIBLE);
          }
        } else {
          if (mdHeadingView != null) {
            mdHeadingView.setVisibility(View.GONE);
          }
          if (mdLineView != null) {
            mdLineView.setVisibility(View.GONE);
          }
          if (mdView != null) {
            mdView.setVisibility(View.GONE);
          }
        }

        mdHeadingView = trackInfoView.findViewById(R.id.album_heading);
        mdLineView = trackInfoView.findViewById(R.id.album_line);
        mdView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (mdHeadingView != null) {
            mdHeadingView.setVisibility(View.VISIBLE);
          }
          if (mdLineView != null) {
            mdLineView.setVisibility(View.VISIBLE);
          }
          if (mdView != null) {
            mdView.setText(trackInfoAlbum);
            mdView.setVisibility(View.VISIBLE);
          }
        } else {
          if (mdHeadingView != null) {
            mdHeadingView.setVisibility(View.GONE);
          }
          if (mdLineView != null) {
            mdLineView.setVisibility(View.GONE);
          }
          if (mdView != null) {
            mdView.setVisibility(View.GONE);
          }
        }

        mdHeadingView = trackInfoView.findViewById(R.id.year_heading);
        mdLineView = trackInfoView.findViewById(R.id.year_line);
        mdView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (mdHeadingView != null) {
            mdHeadingView.setVisibility(View.VISIBLE);
          }
          if (mdLineView != null) {
            mdLineView.setVisibility(View.VISIBLE);
          }
          if (mdView != null) {
            mdView.setText(trackInfoYear);
            mdView.setVisibility(View.VISIBLE);
          }
        } else {
          if (mdHeadingView != null) {
            mdHeadingView.setVisibility(View.GONE);
          }
          if (mdLineView != null) {
            mdLineView.setVisibility(View.GONE);
          }
          if (mdView != null) {
            mdView.setVisibility(View.GONE);
          }
        }

        mdHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        mdLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        mdView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (mdHeadingView != null) {
            mdHeadingView.setVisibility(View.VISIBLE);
          }
          if (mdLineView != null) {
            mdLineView.setVisibility(View.VISIBLE);
          }
          if (mdView != null) {
            mdView.setText(trackInfoShoutcast);
            mdView.setVisibility(View.VISIBLE);
          }
        } else {
          if (mdHeadingView != null) {
            mdHeadingView.setVisibility(View.GONE);
          }
          if (mdLineView != null) {
            mdLineView.setVisibility(View.GONE);
          }
          if (mdView != null) {
            mdView.setVisibility(View.GONE);
          }
        }

        mdHeadingView = trackInfoView.findViewById(R.id.description_heading);
        mdLineView = trackInfoView.findViewById(R.id.description_line);
        mdView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (mdHeadingView != null) {
            mdHeadingView.setVisibility(View.VISIBLE);
          }
          if (mdLineView != null) {
            mdLineView.setVisibility(View.VISIBLE);
          }
          if (mdView != null) {
            mdView.setText(trackInfoDescription);
            mdView.setVisibility(View.VISIBLE);
            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
              scroller.post(new Runnable(){
                @Override
                public final void run() {
                  scroller.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (mdHeadingView != null) {
            mdHeadingView.setVisibility(View.GONE);
          }
          if (mdLineView != null) {
            mdLineView.setVisibility(View.GONE);
          }
          if (mdView != null) {
            mdView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {

      final AudioItem item = pendingItem;
      if (item != null) {
        // A live stream is queried with StreamInfoTask unless its URI already gave unusable HTML;
        // in that case the dialog opens at once without stream data.
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            pendingItem = item;
            StreamInfoTask task = new StreamInfoTask(streamInfoCallback(item));
            currentTask = task;
            task.execute(new String[]{item.uri});
          } else {
            // This address already returned unusable status HTML.
            showTrackInfo(item, ShoutcastMetadata.empty());
          }
        } else {
          pendingItem = item;
          final TrackInfoCallback callback = trackInfoCallback(item);
          // Asset tracks are opened from the playlist folder: name "a.mp3" in folder "X" becomes
          // "X/a.mp3". Any IOException from openFd, which includes a missing asset, clears the
          // task and posts the fallback runnable.
          if (item.isAsset()) {
            AssetItemTask task = new AssetItemTask(callback);
            currentTask = task;
            try {
              String name, directory;
              name = item.uri;
              // A recreated screen may still be reloading its playlist; its tracks' folder is known.
              directory = playlist != null ? playlist.folder : "Audio" + screenId() + "/playlist_715551_663676_" + screenId();

              if (directory != null && !"".equals(directory)) {
                name = directory + "/" + name;
              }
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
            }catch (IOException e) {
              e.printStackTrace();
              currentTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(trackInfoFallback(item));
              }
            }
          } else {
            // Tracks that are neither live streams nor assets are handled by ArtworkTask.
            ArtworkTask task = new ArtworkTask(callback);
            currentTask = task;
            task.execute(new String[]{item.uri});
            return;
          }
        }
      } else if (handler != null) {
        handler.post(trackInfoError());
      }
    }
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu agrees
   * with the icons.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
          int id;
          Playlist.ShuffleMode mode = getShuffleMode();
          if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
              id = R.id.shuffle_mode_off;
          } else {
              id = R.id.shuffle_mode_on;
          }

          item = submenu.findItem(id);
          if (item != null) {
              item.setChecked(true);
          }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
          int id = R.id.repeat_mode_off;
          Playlist.RepeatMode mode = getRepeatMode();
          switch (mode) {
              case OFF:
                  id = R.id.repeat_mode_off;
                  break;
              case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;
              case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;
              default:
                  break;
          }

          item = submenu.findItem(id);
          if (item != null) {
              item.setChecked(true);
          }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the ringtone types passed by setRingtoneAfterPermission. A grant
   * starts the stored track with the matching RingtoneManager type. The pending fields are cleared
   * on every path, the parent's codes included.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    int audioType = RingtoneManager.TYPE_RINGTONE;
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          audioType = RingtoneManager.TYPE_RINGTONE;
          startSetRingtone(pendingTrackIndex, audioType);
        }
        break;
      case 2:
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          audioType = RingtoneManager.TYPE_NOTIFICATION;
          startSetRingtone(pendingTrackIndex, audioType);
        }
        break;
      case 3:
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          audioType = RingtoneManager.TYPE_ALARM;
          startSetRingtone(pendingTrackIndex, audioType);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Only expandable lists are refreshed. An EXPANDED status expands again, SAVED reloads with a
   * one-day maximum age, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (!playlistExpandable) {
      return;
    }
    AdHelper.resetAdState();
    PlaylistStatus status = playlistStatus();
    if (status == PlaylistStatus.EXPANDED) {
      expandPlaylist();
    } else if (status == PlaylistStatus.SAVED) {
      loadPlaylist(24 * 60 * 60 * 1000);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks that a configuration change is retaining this instance; onPause clears the mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {

    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The dialog's scroll offset is read from the live view only while it shows; otherwise the
   * stored trackInfoScrollY is not written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {

    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scroller = trackInfoView.findViewById(R.id.scrollview);
      if (scroller != null) {
        trackInfoScrollY = scroller.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshActive);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the player with the START action unless a bind is already underway, always binds the
   * cache service, and registers each receiver once, since the null checks pair with onStop
   * clearing them. updateServiceState runs before a new connection has arrived, so the bar may
   * show no-track until onServiceConnected.
   */
  @Override
  protected void onStart() {

    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      Intent startIntent = new Intent("com.mivorio.dev663676.app715551.audio.action.START",
              null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev663676.app715551.extra.PLAYER_TYPE", 0);
      bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
    }
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app715551.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev663676.app715551.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev663676.app715551.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev663676.app715551.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev663676.app715551.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app715551.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev663676.app715551.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app715551.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev663676.app715551.AudioCache.broadcast.LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(cacheReceiver, filter);
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(managerPrefix() + "broadcast.PLAYLIST_LOADED");
      filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(managerPrefix() + "broadcast.PLAYLIST_SAVED");
      filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
      filter.addAction(managerPrefix() + "broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    
    updateServiceState();
  }

  /**
   * Saves an expandable list unless a save is already running, cancels the sync pass, unbinds both
   * services, unregisters every receiver, drops the cached views and hides refresh progress.
   */
  @Override
  protected void onStop() {

    super.onStop();

    if (playlistExpandable && !isPlaylistSaving()) {
      savePlaylist();
    }
    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    unbindService(cacheConnection);
    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshMenu();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    // A swatch of -1 means none arrived, and the bar keeps its background. The text colour then
    // becomes the active colour, with -1 meaning the theme's own.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
      if (view != null) {
        view.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Handles the manager's results for this screen's prefix. A loaded or expanded list replaces
   * `playlist`, takes the stored modes, is synced into the service and redrawn. An unloaded list
   * leads to an expand, and an expand error hides the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      boolean playbackOverridden = false;
      String extra;
      if ((managerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
        // We're loading this activity's playlist:
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
            // The check runs before `playlist` is replaced, so it compares the service with the
            // old list. A service with no list, or a matching one, then gets the new list
            // installed directly.
            playbackOverridden = true;
          }
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist localPlaylist = managerPlaylist();
        if (localPlaylist != null) {
          playlist = localPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // A freshly loaded list is saved again straight away; the expanded branch does not save,
          // because expandPlaylist already asked the manager to save after expanding.
          savePlaylist();
          if (playbackOverridden) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          updateServiceState();
          if (audioService != null && isCurrentPlaylistPlaying()) {
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Paused) {
              if (titleBlinker != null) {
                titleBlinker.start();
              }
            }
          }
        }
      } else if ((managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
        expandPlaylist();
      } else if ((managerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null) {
            playbackOverridden = true;
          } else {
            playbackOverridden = (servicePlaylist.matches(playlist));
          }
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist localPlaylist = managerPlaylist();
        if (localPlaylist != null) {
          playlist = localPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (playbackOverridden) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        hideRefreshMenu();
      }
      else if ((managerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)) {
        // Nothing needs to be done
      } else if ((managerPrefix() + "broadcast.ERROR").equals(action)) {
        extra = intent.getStringExtra("com.mivorio.dev663676.app715551.PlaylistManager.extra.STATUS");
        if (extra != null) {
          // valueOf throws for a status name that is not a PlaylistStatus. Only ERROR_EXPANDING
          // changes the screen.
          PlaylistStatus status = PlaylistStatus.valueOf(extra);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
                break;
            case ERROR_EXPANDING:
                hideRefreshMenu();
                break;
            default:
                break;
          }
        }
      }
    }
  }

  /**
   * Registered for the cache service's status-change and loaded broadcasts; each one redraws every
   * row.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The cache loaded or a record changed: the rows show their cache states again.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Registered for the ringtone service's success and error broadcasts. Neither action changes the
   * screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev663676.app715551.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev663676.app715551.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

}
