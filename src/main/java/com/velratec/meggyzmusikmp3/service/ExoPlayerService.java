/*
 * Plays a playlist or a single track through StreamPlayer as a started and bound service, with a
 * foreground notification whose buttons send prev, play, next and stop actions back to
 * onStartCommand. Clients bind through LocalBinder and call playPlaylist, playTrack, playNext or
 * playPrevious. Each of these releases the current player, resolves the track in resolveStreamUrl
 * to a downloaded file path or a stream URL, and lets playSource build and prepare a new player.
 * The player's listener keeps isPlaying and buffering in step with the player's state, redraws the
 * notification and applies repeatMode when a track ends. A phone state receiver pauses playback
 * during calls and resumes it afterward.
 */
package com.velratec.meggyzmusikmp3.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import com.velratec.meggyzmusikmp3.PlayerActivity;
import com.velratec.meggyzmusikmp3.R;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Random;

import unnamed.AdaptiveTracks;
import unnamed.ArtUtils;
import unnamed.AudioExtractors;
import unnamed.BandwidthTracker;
import unnamed.BufferControl;
import unnamed.DataReader;
import unnamed.DataRequest;
import unnamed.DownloadDatabase;
import unnamed.ExtractedSource;
import unnamed.LocalFileReader;
import unnamed.PlayableSource;
import unnamed.PlaybackError;
import unnamed.PlaybackSettings;
import unnamed.PlaybackTimeline;
import unnamed.PlayerEvents;
import unnamed.PlayerUtils;
import unnamed.RecentTracksDatabase;
import unnamed.ServiceConfig;
import unnamed.StreamPlayer;
import unnamed.StreamPlayerFactory;
import unnamed.StreamSourceFactory;
import unnamed.Track;
import unnamed.TrackChooser;
import unnamed.TrackGroups;
import unnamed.TrackSelections;

public class ExoPlayerService  extends Service  implements AudioManager.OnAudioFocusChangeListener{


    private final String notificationTag = "NotificationService";
    Intent initIntent;
    /**
     * Static, so it is shared by every instance and can be read without binding; the player
     * listener, togglePlayPause, pausePlayback and releasePlayer all write it.
     */
    public static boolean isPlaying = false;
    Notification notification;
    boolean buffering = false;
    boolean active = true;
    private StreamPlayer player;
    /**
     * One cookie store for the whole process, installed as the default CookieHandler in onCreate.
     */
    private static final CookieManager cookieManager = new CookieManager();
    boolean shuffle;
    NotificationManager notificationManager;
    private boolean hasError;
    private ArrayList<Track> playlist;
    private Track currentTrack;
    /**
     * Null until playPlaylist sets it; getCurrentIndex unboxes it, so calling that earlier throws.
     */
    private Integer currentIndex;
    private static String currentUrl = "";
    private boolean pausedByFocus;
    private boolean pausedByCall;
    private int retryCount;
    /**
     * Read when a track ends: 2 repeats it, 1 moves to the next track, and any other value leaves
     * playback stopped.
     */
    private int repeatMode;
    private MediaSession mediaSession;
    private MediaController mediaController;
    private AudioManager audioManager;
    private final IBinder binder = new LocalBinder();

    static {
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that sent
        // them.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Pauses only when isPlaying is set, and stopForeground(true) also takes the notification down
     * until updateNotification posts it again.
     */
    public void pausePlayback(){
        if(player!= null){
            try {
                if(isPlaying){
                    player.setPlayWhenReady(false);
                    isPlaying = false;
                    removeForeground();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * isPlaying is not set here, unlike in togglePlayPause; the player listener sets it once the
     * ready state arrives.
     */
    public void resumePlayback(){
        if(player!= null){
            try {
                player.setPlayWhenReady(true);
                updateNotification();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            // Any state other than idle, such as ringing or off-hook, pauses playback. Returning
            // to idle resumes it, if the call was what paused it. A missing state extra throws.
            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                if (pausedByCall) resumePlayback();
                pausedByCall = false;
            } else {
                // The OR keeps the flag through a run of states: ringing while playing sets it to
                // true, and the later off-hook state, with isPlaying already false, leaves it
                // true, so the final idle state still resumes.
                pausedByCall |= isPlaying;
                pausePlayback();
            }
        }

    };

    /**
     * Builds the collapsed and expanded views from currentTrack, which must not be null, wires the
     * buttons and posts the result as foreground notification 111; every call re-enters the
     * foreground, even after removeForeground.
     */
    private void updateNotification() {
        RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.status_bar_expanded);
        RemoteViews basicView = new RemoteViews(getPackageName(), R.layout.status_bar);
        basicView.setViewVisibility(R.id.status_bar_icon, View.VISIBLE);
        basicView.setViewVisibility(R.id.status_bar_album_art, View.GONE);
        expandedView.setImageViewBitmap(R.id.status_bar_album_art, ArtUtils.getDefaultArt(this));
        // While buffering, or when there is no player, the play button keeps the icon from its
        // layout.
        if(player != null && !buffering){
            if(isPlaying) {
                basicView.setImageViewResource(R.id.status_bar_play, R.drawable.apollo_holo_dark_pause);
                expandedView.setImageViewResource(R.id.status_bar_play, R.drawable.apollo_holo_dark_pause);
            } else {
                basicView.setImageViewResource(R.id.status_bar_play,R.drawable.apollo_holo_dark_play);
                expandedView.setImageViewResource(R.id.status_bar_play, R.drawable.apollo_holo_dark_play);
            }
        }
        basicView.setTextViewText(R.id.status_bar_track_name, currentTrack.getTitle());
        expandedView.setTextViewText(R.id.status_bar_track_name, currentTrack.getTitle());
        Intent nowPlayingIntent = new Intent(this, PlayerActivity.class);
        nowPlayingIntent.setAction("com.velratec.meggyzmusikmp3.service.main");
        nowPlayingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // All the PendingIntents share request code 0 but have different actions, so Android
        // treats them as distinct and none replaces another.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, nowPlayingIntent, 0);

        Intent prevIntent = new Intent(this, ExoPlayerService.class);
        prevIntent.setAction("com.velratec.meggyzmusikmp3.service.prev");
        PendingIntent ppreviousIntent = PendingIntent.getService(this, 0, prevIntent, 0);

        Intent playIntent = new Intent(this, ExoPlayerService.class);
        playIntent.setAction("com.velratec.meggyzmusikmp3.service.play");
        PendingIntent pplayIntent = PendingIntent.getService(this, 0, playIntent, 0);

        Intent nextIntent = new Intent(this, ExoPlayerService.class);
        nextIntent.setAction("com.velratec.meggyzmusikmp3.service.next");
        PendingIntent pnextIntent = PendingIntent.getService(this, 0, nextIntent, 0);

        Intent stopIntent = new Intent(this, ExoPlayerService.class);
        stopIntent.setAction("com.velratec.meggyzmusikmp3.service.stopforeground");
        PendingIntent pstopIntent = PendingIntent.getService(this, 0, stopIntent, 0);

        expandedView.setOnClickPendingIntent(R.id.status_bar_play,pplayIntent);
        basicView.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
        expandedView.setOnClickPendingIntent(R.id.status_bar_next,pnextIntent);
        basicView.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
        expandedView.setOnClickPendingIntent(R.id.status_bar_prev,ppreviousIntent);
        basicView.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
        expandedView.setOnClickPendingIntent(R.id.status_bar_collapse, pstopIntent);
        basicView.setOnClickPendingIntent(R.id.status_bar_collapse, pstopIntent);
        // Both branches set the same fields; from API level O the notification must name the
        // channel created in onCreate.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this,"channel_01").build();
            notification.contentView = basicView;
            notification.bigContentView = expandedView;
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.icon =  R.drawable.ic_launcher;
            notification.contentIntent = pendingIntent;
        }else {
            notification = new Notification.Builder(this).build();
            notification.contentView = basicView;
            notification.bigContentView = expandedView;
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.icon =  R.drawable.ic_launcher;
            notification.contentIntent = pendingIntent;
        }
        startForeground(111, notification);
    }


    @Override
    public void onAudioFocusChange(int focusChange) {

        // Focus loss codes are zero or negative and gains are positive; on a loss, pausedByFocus
        // records whether the player was set to play.
        if (focusChange <= 0) {
            try {
                pausedByFocus = player!= null && player.getPlayWhenReady();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (pausedByFocus) {
            }
        }

    }

    /**
     * Lets clients bound in the same process reach this service object directly.
     */
    public class LocalBinder extends Binder {
        public ExoPlayerService getService() {
            return ExoPlayerService.this;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public Boolean getBuffering(){
        return buffering;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = null;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not add a second one, so running this on
        // every service creation is harmless.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Low importance with secret lockscreen visibility keeps the channel silent and
            // hidden on the lockscreen.
            NotificationChannel notificationChannel = new NotificationChannel("channel_01","default", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLightColor(0);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(notificationChannel);

        }

        // The shared cookie manager is installed only when some other handler, or none, is the
        // default.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }

        initIntent = new Intent("com.velratec.meggyzmusikmp3.service.init");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the service.
        registerReceiver(phoneStateReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The media session is made once, on the first start command.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mediaSession == null) {
            initMediaSession();
        }



        // A null intent arrives when the system restarts the sticky service; any other intent must
        // carry an action, since each comparison calls equals on it.
        if(intent != null){

            if (intent.getAction().equals("com.velratec.meggyzmusikmp3.service.startforeground")) {
                updateNotification();
            }
            else if (intent.getAction().equals("com.velratec.meggyzmusikmp3.service.prev")) {
                playPrevious();
            }

            else if (intent.getAction().equals("com.velratec.meggyzmusikmp3.service.play")) {
                togglePlayPause();
            }

            else if (intent.getAction().equals("com.velratec.meggyzmusikmp3.service.next")) {
                playNext();
            }
            else if (intent.getAction().equals("com.velratec.meggyzmusikmp3.service.stopforeground")) {

                // The stop sequence mirrors releasePlayer.
                if(player != null){
                    player.stop();
                    player.seekTo(1L);
                    isPlaying = false;
                    player.release();
                    player = null;
                }

                // stopSelf ends the service, and onDestroy then abandons audio focus and
                // unregisters the phone receiver.
                stopForeground(true);
                stopSelf();


            }


            // The same actions are also sent through the session's transport controls; the session
            // callbacks in initMediaSession only call super, so this changes no playback.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !intent.getAction().equals("com.velratec.meggyzmusikmp3.service.startforeground")){
                if (intent.getAction().equals("com.velratec.meggyzmusikmp3.service.prev")) {
                    mediaController.getTransportControls().skipToPrevious();
                }
                else if (intent.getAction().equals("com.velratec.meggyzmusikmp3.service.play")) {
                    mediaController.getTransportControls().play();
                }
                else if (intent.getAction().equals("com.velratec.meggyzmusikmp3.service.next")) {
                    mediaController.getTransportControls().skipToNext();
                }
                else if (intent.getAction().equals("com.velratec.meggyzmusikmp3.service.stopforeground")) {
                    NotificationManager mNotifyMgr = (NotificationManager)
                            getApplicationContext().getSystemService(
                                    Context.NOTIFICATION_SERVICE);
                    mNotifyMgr.cancel(7953);
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and the system
        // then calls this method again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
        if(player != null){
            this.player.release();
        }
        unregisterReceiver(phoneStateReceiver);
    }

    public Track getCurrentTrack() {
        return currentTrack;
    }

    public ArrayList<Track> getPlaylist() {
        return this.playlist;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setRepeatMode(int repeatMode){
        this.repeatMode = repeatMode;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so changes the caller makes later show up
     * here; position must be a valid index.
     */
    public void playPlaylist(ArrayList<Track> tracks, Integer position){
        currentIndex = position;
        playlist = tracks;

        hasError = false;

        // currentTrack is set before releasePlayer, because releasePlayer redraws the notification
        // with its title.
        currentTrack = playlist.get(currentIndex);

        releasePlayer();
        currentUrl = resolveStreamUrl(currentTrack);
        playSource(currentUrl);
    }


    /**
     * playlist and currentIndex keep any earlier values, so a later playNext continues in the
     * earlier playlist.
     */
    public void playTrack(Track track){
        hasError = false;
        currentTrack = track;
        releasePlayer();
        currentUrl = resolveStreamUrl(currentTrack);
        releasePlayer();
        playSource(currentUrl);
    }

    /**
     * The id check uses currentTrack while the track added is the parameter; playSource passes
     * currentTrack, so both are the same there. A track whose id is already stored is not added
     * again.
     */
    public void saveRecentTrack(Track track) {

            RecentTracksDatabase recentTracks = new RecentTracksDatabase(this);
            recentTracks.open();
            if (recentTracks.findTrack(currentTrack.getId()) == null) {
                recentTracks.addTrack(track);
            }

            recentTracks.close();

    }

    /**
     * Every call records currentTrack as recent, even when it only resumes an existing player.
     */
    public void playSource(String source){
        saveRecentTrack(currentTrack);
        Boolean playerIsNull = player == null;
        // initPlayer builds a player only when none exists and audio focus is granted; if it
        // builds none, the prepare below throws and the catch stops the service.
        initPlayer();

        if(playerIsNull){
            try {
                // A valid URL is streamed over the network; anything else is taken as a local file
                // path, and a missing file leaves the player idle with no error.
                if (URLUtil.isValidUrl(source)) {
                    BandwidthTracker bandwidthMeter = new BandwidthTracker();
                    StreamSourceFactory dataSourceFactory = new StreamSourceFactory(this, PlayerUtils.getUserAgent(this, "AndroidPlayerStream"), bandwidthMeter);
                    AudioExtractors extractorsFactory = new AudioExtractors();
                    ExtractedSource mediaSource = new ExtractedSource(Uri.parse(source), dataSourceFactory, extractorsFactory, null, null);
                    player.prepare(mediaSource);
                    player.setPlayWhenReady(true);
                } else {
                    if (new File(source).exists()) {
                        player.prepare(buildMediaSource(Uri.parse(source)));
                        player.setPlayWhenReady(true);
                    }

                }
            }
            catch (Exception e){
                // On any failure the notification is redrawn, hasError is set and the service asks
                // to stop.
                e.printStackTrace();
                updateNotification();
                player = null;
                hasError = true;
                stopSelf();
            }
        } else {
            // An existing player is only resumed, not prepared again; playPlaylist, playTrack,
            // playNext and playPrevious all release the player first, so they always prepare a new
            // one.
            player.setPlayWhenReady(true);
        }

    }

    /**
     * The player's long value is cast to int; without a player the result is 0.
     */
    public int getDuration(){
        if(player != null)
            return (int) this.player.getDuration();
        else
            return 0;
    }

    public int getCurrentPosition(){
        if(player != null)
            return (int) this.player.getCurrentPosition();
        else
            return 0;
    }

    public boolean isBuffering(){
        return buffering;
    }

    public void seekTo(int position){
        if(player != null)
            this.player.seekTo(position);
    }

    public boolean isPlaying(){
        if(isPlaying){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets isPlaying at once, rather than waiting for the listener, so the redraw below shows the
     * new icon.
     */
    public void togglePlayPause(){
        if(player != null){
            if(isPlaying){
                player.setPlayWhenReady(false);
                isPlaying = false;
            } else {
                player.setPlayWhenReady(true);
                isPlaying = true;
            }

            updateNotification();
        }


    }

    public void playNext(){

        // A track played on its own has no playlist to move through.
        if(playlist == null) return;
        releasePlayer();

        // Sequential order wraps around: with five tracks, index 4 becomes 5 and then 0. An empty
        // playlist makes the get below throw.
        if(!shuffle){
            currentIndex += 1;
            hasError = false;



            if(currentIndex >= playlist.size())
            {
                currentIndex = 0;

            }
        } else {
            Random r = new Random();
            int nextRandom = r.nextInt(playlist.size());

            // Avoids repeating the current track whenever there is more than one track.
            while ((nextRandom == currentIndex) && playlist.size() > 1){
                nextRandom = r.nextInt(playlist.size());
            }
            currentIndex = nextRandom;
        }

        // The releasePlayer call above ran before the index changed, so that redraw still showed
        // the old title; the second call only redraws with the new one.
        currentTrack = playlist.get(currentIndex);
        releasePlayer();
        currentUrl = resolveStreamUrl(currentTrack);
        playSource(currentUrl);

    }

    public void playPrevious(){
        if(playlist == null) return;
        releasePlayer();
        hasError = false;

        // Wraps to the end: index 0 becomes -1 and then size - 1, which is 4 for five tracks.
        currentIndex -= 1;

        if(currentIndex < 0)
        {
            currentIndex = playlist.size() -1;

        }
        currentTrack = playlist.get(currentIndex);
        releasePlayer();
        currentUrl = resolveStreamUrl(currentTrack);
        playSource(currentUrl);
    }


    /**
     * Sets the position to 1 ms before release. The service keeps running, as the callers play
     * the next source. The notification is then redrawn without a play state.
     */
    public void releasePlayer(){
        if(player != null) {
            this.player.stop();
            player.seekTo(1L);
            isPlaying = false;
            player.release();
            player = null;
        }

        updateNotification();
    }

    public void setShuffle(boolean shuffle){
        this.shuffle = shuffle;
    }

    public void removeForeground(){
        stopForeground(true);
    }

    public Integer getSelectedIndex(){
        return this.currentIndex;
    }

    public int getRetryCount(){
        return this.retryCount;
    }

    /**
     * Asks for audio focus on every call; only when focus is granted is retryCount reset and, if
     * no player exists, a new one built and given its listener.
     */
    public void initPlayer() {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        int focusRequestResult = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        if (focusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {



        retryCount=0;
        if (player == null) {

            BandwidthTracker bandwidthMeter = new BandwidthTracker();
            TrackChooser trackSelector = new TrackChooser(new AdaptiveTracks.Factory(bandwidthMeter));

            player = StreamPlayerFactory.create(this, trackSelector, new BufferControl());
            // The listener is attached once per new player, and each handler writes the service's
            // shared fields.
            player.addListener(new PlayerEvents.Listener() {
                @Override
                public void onTimelineChanged(PlaybackTimeline timeline, Object manifest)
                {
                    // A new timeline clears isPlaying until the ready state sets it again.
                    isPlaying = false;
                    updateNotification();
                }

                @Override public void onLoadingChanged(boolean isLoading) {

                }

                @Override public void onTracksChanged(TrackGroups trackGroups, TrackSelections trackSelections) {

                }

                @Override public void onPlaybackParametersChanged(PlaybackSettings playbackParameters) {

                }

                @Override
                public void onRepeatModeChanged(int repeatMode){

                }

                @Override
                public void onPositionDiscontinuity(){

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, final int playbackState)
                {
                    // 4: playback ended
                    if(playbackState == 4)
                    {
                        isPlaying = false;

                        // 2: repeat the current track
                        if(repeatMode == 2){
                            hasError = false;
                            player.seekTo(1L);
                            player.setPlayWhenReady(true);
                        }

                        // 1: continue with the next track
                        else if(repeatMode == 1){

                            // playNext releases this same player and builds the next one from
                            // inside its own callback.
                            playNext();

                        }

                        // Also runs when repeatMode is neither 1 nor 2, so the notification shows
                        // the stopped state.
                        updateNotification();
                    }

                    // 2: buffering
                    else if(playbackState == 2) {
                        isPlaying = false;
                        buffering = true;
                        updateNotification();

                    }

                    // 3: ready to play
                    else if(playbackState == 3) {
                        // Ready counts as playing only if play was requested, so a loaded but
                        // paused player leaves isPlaying false.
                        isPlaying = playWhenReady;
                        buffering = false;
                        hasError = false;
                        updateNotification();
                    }

                }

                @Override  public void onPlayerError(PlaybackError error) {
                    error.printStackTrace();


                    hasError = true;
                    buffering = false;
                    // The player is released and the field nulled, so the next playSource builds a
                    // new player.
                    player.release();
                    player = null;

                    isPlaying=false;
                    updateNotification();
                    stopSelf();
                }

            });

        }
        }
    }

    /**
     * The controller is tied to the session's token, so the transport controls sent in
     * onStartCommand reach the callback below.
     */
    private void initMediaSession() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaSession = new MediaSession(getApplicationContext(), "Player Session");
            mediaController = new MediaController(getApplicationContext(), mediaSession.getSessionToken());
            mediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public void onPlay() {
                    super.onPlay();
                }

                @Override
                public void onPause() {
                    super.onPause();
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                }

            });
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the session whenever a client unbinds, on API level 21 and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mediaSession != null){
            mediaSession.release();
        }
        return super.onUnbind(intent);
    }

    /**
     * Opens one LocalFileReader on the URI, and the factory hands back that same opened reader
     * from every create call; a failed open is only logged.
     */
    private PlayableSource buildMediaSource(Uri uri) {
        DataRequest dataSpec = new DataRequest(uri);
        final LocalFileReader fileReader = new LocalFileReader();
        try {
            fileReader.open(dataSpec);
        } catch (LocalFileReader.ReadException e) {
            e.printStackTrace();
        }
        DataReader.Factory factory = new DataReader.Factory() {
            @Override
            public DataReader create() {
                return fileReader;
            }
        };
        return new ExtractedSource(fileReader.getUri(), factory, new AudioExtractors(),
                null, null);
    }

    /**
     * Prefers a downloaded copy. A path stored in DownloadDatabase is returned when one exists,
     * and playSource then plays it as a local file because it is not a valid URL. Only when no
     * path is stored is the track's own URL used.
     */
    public String resolveStreamUrl(Track track) {

        DownloadDatabase db = new DownloadDatabase(this);
        db.open();
        String url;

        // tracks with id -111 are looked up by url instead of id
        if(track.getId() != -111){
            url = db.getPath(track.getId());
        } else {
            url = db.getPath(track.getUrl());
        }


        if(url == null){
            url = track.getUrl();
            // anything that is not a known link is treated as a SoundCloud track id
            if(!(url.contains("archive.org")
                    || url.contains("mediafire.com")
                    || url.contains("google.com") || url.contains("dropbox.com")
                    || url.contains("http://") || url.contains("https://"))){
                // For example, a track URL of 12345 becomes the stream endpoint for track 12345,
                // with the client id as a query parameter.
                url = "https://api.soundcloud.com/tracks/"
                        + track.getUrl()
                        + "/stream?client_id="
                        + ServiceConfig.getClientId(this);
            }
        }

        db.close();


        return url;
    }




}
