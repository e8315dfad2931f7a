/*
 * Plays one audio source at a time for scripts running in a web view, and mirrors it in an ongoing
 * notification with play/pause, previous, next and close buttons. Script calls pass a JSONArray
 * whose first entry is either an option object or a callback id. setBackgroundAudioManager stores
 * the options in manageMap and, when a src is given, hands it to playAudioPlayer, which sets up
 * the MediaPlayer and prepares it asynchronously. The flags isPrepare, isStop, isPause and isPlay
 * are shared by the script methods, the player listeners and the notification receiver; they
 * decide whether play resumes the current player or builds a new one. Events reach every callback
 * registered through onState, onStop, onTimeUpdate or onRemote by way of emit.
 */
package com.ralvalix.backgroundaudio;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IEventCallback;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.adapter.ui.AdaFrameView;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.JSUtil;
import io.dcloud.common.util.PdrUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundAudio extends StandardFeature implements IEventCallback,ISysEventListener{
	/**
	 * Set to null by releasePlayer and created again by playAudioPlayer, which is why most methods
	 * check it for null first.
	 */
	MediaPlayer audioPlayer = new MediaPlayer();
	/**
	 * Holds the options from the latest set call plus the status values written by
	 * getBackgroundAudioManager, and is returned whole as "data". Whether the "src" key is present
	 * and non-empty decides if play, pause, stop and seek reply with 10003.
	 */
	Map<String, Object> manageMap = new HashMap<String, Object>();

	/**
	 * Each map pairs a callback id with the web view that registered it, so a repeated id replaces
	 * the earlier web view instead of adding a second entry.
	 */
	Map<String,IWebview> _onStateIds = new HashMap<String,IWebview>();
	Map<String,IWebview> _onTimeUpdates = new HashMap<String,IWebview>();
	Map<String,IWebview> _onStopIds = new HashMap<String,IWebview>();
	Map<String,IWebview> _onRemoteIds = new HashMap<String,IWebview>();
	/**
	 * Selects which of the four callback maps emit sends to.
	 */
	private enum EventType {
		STATE,TIMEUPDATE,STOP,REMOTE
	}

	/**
	 * Created anew on every setMusicNotification call and then changed in place by play, pause,
	 * completion and the receiver before setNotification republishes it.
	 */
	private RemoteViews remoteViews;
	private NotificationManager manager;
	IWebview playWebview;
	/**
	 * False from the moment playAudioPlayer sets a data source until onPrepared or releasePlayer
	 * runs. While it is false, a new src is refused with 10004, and pause and seek only record the
	 * request.
	 */
	private boolean isPrepare = true;//当前是否已加载 未加载只给定url不执行
	/**
	 * Decides which broadcast the notification's play button sends: ACTION_PAUSE while playing,
	 * ACTION_PLAY otherwise.
	 */
	private boolean isPlay = false;//当前是否有播放音频
	/**
	 * Becomes true in releasePlayer, which sends play and the receiver's play tap down the branch
	 * that rebuilds the player from manageMap's src.
	 */
	private boolean isStop = false;
	/**
	 * Seek target in whole seconds. A seek to 30 made while preparing is stored here, and
	 * onPrepared then calls seekTo(30000).
	 */
	private int startTime = 0;
	/**
	 * Records a pause requested before preparation finished, so onPrepared pauses right after
	 * starting and onSeekComplete does not restart playback.
	 */
	private boolean isPause = false;
	/**
	 * Last percentage reported by onBufferingUpdate, copied into manageMap by
	 * getBackgroundAudioManager.
	 */
	int buffered =	0;
	/**
	 * Builds a fresh JSONObject from data for every registered callback and passes true as the
	 * last argument, unlike the one-off replies elsewhere, which pass false.
	 */
	private void emit(EventType eventType,Map<String,Object> data){
		Map<String,IWebview> ids = _onStateIds;
		switch (eventType) {
			case STATE:
				ids = _onStateIds;
				break;
			case TIMEUPDATE:
				ids = _onTimeUpdates;
				break;
			case STOP:
				ids = _onStopIds;
				break;
			case REMOTE:
				ids = _onRemoteIds;
				break;
		}
		if(ids.size() > 0){

			Iterator<Map.Entry<String,IWebview>> iter = ids.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String,IWebview> item = iter.next();
				String key = item.getKey();
				JSUtil.execCallback (item.getValue(), key, new JSONObject(data), JSUtil.OK, true);

			}
		}
	}
	/**
	 * Returns a value to the script at once, with no callback. Keys missing from the options keep
	 * their earlier values in manageMap. Both playWebview and notifiWebview are set to the caller,
	 * so notifications and later rebuilds use the web view of the most recent set call.
	 */
	public  String setBackgroundAudioManager(IWebview pWebview, JSONArray array) throws JSONException{
		JSONObject retJSONObj = new JSONObject();
		playWebview = pWebview;
		notifiWebview = pWebview;
		try{
			JSONObject objMap =  array.getJSONObject(0);
			// Only a new src is refused while an earlier one is still preparing; a call that
			// changes just title or epname still goes through.
			if(!isPrepare&&objMap.has("src")){
				retJSONObj.put("state",10004);
				retJSONObj.put("message", "the last playback request was not ready");
				return JSUtil.wrapJsVar(retJSONObj);
			}
			if(objMap.has("title")){
				manageMap.put("title",objMap.get("title"));
			}
			if(objMap.has("epname")){
				manageMap.put("epname",objMap.get("epname"));
			}
			if(objMap.has("coverImgUrl")){
				manageMap.put("coverImgUrl",objMap.get("coverImgUrl"));
			}
			if(objMap.has("src")){
				String src = (String)objMap.get("src");
				manageMap.put("src",src);
				// Playback is set up before the notification is built, and playAudioPlayer handles
				// its own exceptions by emitting STOP with stopReason -1.
				playAudioPlayer(pWebview, src);
			}
			// The notification is rebuilt when title, epname or src was passed and some src is
			// known. A call carrying only coverImgUrl stores the URL but leaves the shown cover
			// unchanged until a later call passes one of those keys.
			if((objMap.has("title")||objMap.has("epname")||objMap.has("src"))&&manageMap.get("src")!=null){
				setMusicNotification(pWebview,manageMap);
			}
			retJSONObj.putOpt("state", 0);
			retJSONObj.putOpt("data", new JSONObject(manageMap));
		}catch(JSONException e){
			retJSONObj.putOpt("message", e.toString());
			e.printStackTrace();
			return JSUtil.wrapJsVar(retJSONObj);
		}
		retJSONObj.putOpt("message", "success");
		return JSUtil.wrapJsVar(retJSONObj);
	}
	/**
	 * Refreshes the status fields in manageMap and returns the whole map. When audioPlayer is
	 * null, after a stop, completion, error or closed window, the status fields keep the values
	 * written by the previous call.
	 */
	public  String getBackgroundAudioManager(IWebview pWebview, JSONArray array) throws JSONException{
		JSONObject retJSONObj = new JSONObject();
		try{
			if(audioPlayer!=null){
				if(isPrepare){
					// getDuration reports milliseconds, so 185000 becomes 185.0 seconds. A value
					// of zero or below, such as -1 when no duration is known, is stored as null.
					Double duration = 0.001 * audioPlayer.getDuration();
					duration = (duration <= 0) ? null : duration;
					double currentTime = 0.001 * audioPlayer.getCurrentPosition();
					currentTime = (currentTime < 0) ? 0 : currentTime;
					manageMap.put("duration",duration);
					manageMap.put("currentTime",currentTime);
					manageMap.put("paused",!audioPlayer.isPlaying());
					manageMap.put("buffered",buffered);
				}else{
					manageMap.put("duration",null);
					manageMap.put("currentTime",0);
					manageMap.put("paused",true);
					manageMap.put("buffered",0);
				}
			}
			retJSONObj.putOpt("message", "success");
			retJSONObj.putOpt("data", new JSONObject(manageMap));
		}catch(JSONException e){
			retJSONObj.putOpt("message", e.toString());
			e.printStackTrace();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}
	/**
	 * The first array entry is the callback id, answered once. The reply is 10003 with no src,
	 * 10004 while a source is preparing, and otherwise playback resumes or a new player is built.
	 */
	public void play(IWebview pWebview, JSONArray array){
		String callBackID = array.optString(0);
		Map<String,Object> map = new HashMap<String,Object>();
		try{
			if(manageMap.get("src")==null||manageMap.get("src").equals("")){
				map.put("state",10003);
				map.put("message", "not src or init");
				JSUtil.execCallback(pWebview, callBackID, new JSONObject(map), JSUtil.ERROR, false);
			}else{
				if(!isPrepare){
					map.put("state",10004);
					map.put("message", "the last playback request was not ready");
					JSUtil.execCallback(pWebview, callBackID, new JSONObject(map), JSUtil.ERROR, false);
				}else{
					map.put("state",0);
					map.put("message", "success");

					// The player is resumed only while it has not been released. After
					// releasePlayer, audioPlayer is null and isStop is true, so a new player is
					// built from the stored src, using playWebview from the last set call rather
					// than the caller.
					if(!isStop&&audioPlayer!=null){
						//如果是播放过又暂停恢复播放
						audioPlayer.start();
						isStop = false;
					}else{
						playAudioPlayer(playWebview,(String)manageMap.get("src"));
						setMusicNotification(playWebview,manageMap);
					}
					// remoteViews is built by setMusicNotification, which an earlier set call with
					// a src has run.
					remoteViews.setImageViewResource(R.id.widget_play, R.drawable.widget_btn_pause_normal);
					// isPlay is set before setNotification so that the play button is wired to
					// ACTION_PAUSE.
					isPlay = true;
					setNotification();
					Map<String,Object> onStateMap = new HashMap<String,Object>();
					onStateMap.put("message", "success");
					onStateMap.put("stateChanged",3);
					// STATE 3 is sent at once, even when the player was just rebuilt; onPrepared
					// later sends 5 and then 3 again.
					emit(EventType.STATE,onStateMap);
					JSUtil.execCallback(pWebview, callBackID, new JSONObject(map), JSUtil.OK, false);
				}
			}

		}catch(Exception e1){
			e1.printStackTrace();
			map.put("state",-1);
			map.put("message", e1.toString());
			JSUtil.execCallback(pWebview, callBackID, new JSONObject(map), JSUtil.ERROR, false);
		}

	}
	/**
	 * Before preparation has finished, only isPause is recorded, and onPrepared starts and then
	 * pauses the player. STATE 9 is sent in both cases.
	 */
	public void pause(IWebview pWebview, JSONArray array){

		String callBackID = array.optString(0);
		Map<String,Object> map = new HashMap<String,Object>();
		try{
			if(audioPlayer==null||manageMap.get("src")==null||manageMap.get("src").equals("")){
				map.put("state",10003);
				map.put("message", "not src or init");
				JSUtil.execCallback(pWebview, callBackID, new JSONObject(map), JSUtil.ERROR, false);
			}else{
				map.put("state",0);
				map.put("message", "success");
				if(isPrepare){
					audioPlayer.pause();
				}else{
					isPause = true;
				}
				remoteViews.setImageViewResource(R.id.widget_play, R.drawable.widget_btn_play_normal);
				isPlay = false;
				setNotification();
				Map<String,Object> onStateMap = new HashMap<String,Object>();
				onStateMap.put("message", "success");
				onStateMap.put("stateChanged",9);
				emit(EventType.STATE,onStateMap);
				JSUtil.execCallback(pWebview, callBackID, new JSONObject(map), JSUtil.OK, false);

			}

		}catch(Exception e1){
			e1.printStackTrace();
			map.put("state",-1);
			map.put("message", e1.toString());
			JSUtil.execCallback(pWebview, callBackID, new JSONObject(map), JSUtil.ERROR, false);
		}
	}
	/**
	 * releasePlayer emits STATE 16, and STOP with stopReason 2 follows. The next play rebuilds the
	 * player from the stored src.
	 */
	public void stop(IWebview pWebview, JSONArray array){

		String callBackID = array.optString(0);
		Map<String,Object> map = new HashMap<String,Object>();
		try{
			if(audioPlayer==null||manageMap.get("src")==null||manageMap.get("src").equals("")){
				map.put("state",10003);
				map.put("message", "not src or init");
				JSUtil.execCallback(pWebview, callBackID, new JSONObject(map), JSUtil.ERROR, false);
			}else{
				map.put("state",0);
				map.put("message", "success");
				// releasePlayer emits state 16.
				releasePlayer();
				remoteViews.setImageViewResource(R.id.widget_play, R.drawable.widget_btn_play_normal);
				isPlay = false;
				setNotification();
				Map<String,Object> onStateMap1 = new HashMap<String,Object>();
				onStateMap1.put("message", "success");
				onStateMap1.put("stopReason",2);
				emit(EventType.STOP,onStateMap1);
				JSUtil.execCallback(pWebview, callBackID, new JSONObject(map), JSUtil.OK, false);
			}

		}catch(Exception e1){
			e1.printStackTrace();
			map.put("state",-1);
			map.put("message", e1.toString());
			JSUtil.execCallback(pWebview, callBackID, new JSONObject(map), JSUtil.ERROR, false);
		}
	}
	/**
	 * The second array entry is the target in whole seconds, given as a string. A value such as
	 * "12.5" makes parseInt throw, so the reply is state -1. The reply comes before the seek
	 * completes; onSeekComplete later emits TIMEUPDATE.
	 */
	public void seek(IWebview pWebview, JSONArray array){

		String callBackID = array.optString(0);
		Map<String,Object> map = new HashMap<String,Object>();
		try{
			if(audioPlayer==null||manageMap.get("src")==null||manageMap.get("src").equals("")){
				map.put("state",10003);
				map.put("message", "not src or init");
				JSUtil.execCallback(pWebview, callBackID, new JSONObject(map), JSUtil.ERROR, false);
			}else{
				map.put("state",0);
				map.put("message", "success");
				startTime = Integer.parseInt(array.optString(1));
				if(isPrepare){
					// A negative target is stored but never applied, and a target set while
					// preparing waits for onPrepared.
					if(startTime>=0)
						audioPlayer.seekTo(startTime * 1000);
				}
				JSUtil.execCallback(pWebview, callBackID, new JSONObject(map), JSUtil.OK, false);
			}

		}catch(Exception e1){
			e1.printStackTrace();
			map.put("state",-1);
			map.put("message", e1.toString());
			JSUtil.execCallback(pWebview, callBackID, new JSONObject(map), JSUtil.ERROR, false);
		}
	}
	/**
	 * Registering the same id again only replaces its web view, so each callback receives each
	 * event once.
	 */
	public void onState(IWebview pWebview, JSONArray array){
		String _callBackID = array.optString(0);
		_onStateIds.put(_callBackID,pWebview);
	}
	public void onStop(IWebview pWebview, JSONArray array){
		String _callBackID = array.optString(0);
		_onStopIds.put(_callBackID,pWebview);
	}
	public void onTimeUpdate(IWebview pWebview, JSONArray array){
		String _callBackID = array.optString(0);
		_onTimeUpdates.put(_callBackID,pWebview);
	}
	public void onRemote(IWebview pWebview, JSONArray array){
		String _callBackID = array.optString(0);
		_onRemoteIds.put(_callBackID,pWebview);
	}
	/**
	 * playAudioPlayer registers this object as a frame view listener, so closing the playing
	 * window or app releases the player.
	 */
	@Override
	public Object onCallBack(String pAction, Object pArgs) {
		if (PdrUtil.isEquals(pAction, "window_close") || PdrUtil.isEquals(pAction, "close")) {
			if (pArgs instanceof IWebview) {
				releasePlayer();
			}
		}
		return null;
	}
	/**
	 * Created and registered once by regFilter.
	 */
	private LocalMusicBroadcastReceiver receiver;
	/**
	 * setNotification builds its broadcast intents from these actions and the app's package name,
	 * and regFilter listens for the same five actions.
	 */
	public static String ACTION_PAUSE = "com.ralvalix.pause";
	public static String ACTION_PLAY = "com.ralvalix.play";
	public static String ACTION_NEXT = "com.ralvalix.next";
	public static String ACTION_PRV = "com.ralvalix.prv";
	public static String ACTION_CLOSE = "com.ralvalix.close";
	/**
	 * Turns notification button taps into player actions and always finishes with a REMOTE event
	 * whose type is 100 for play, 101 for pause, 102 for close, 104 for next or 105 for previous.
	 * Next and previous only report the tap; changing the track is left to the script.
	 */
	public class LocalMusicBroadcastReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {
			// Follows the same resume-or-rebuild logic as play. With no src stored, only the
			// REMOTE event is sent.
			if (intent.getAction().equals(ACTION_PLAY)) {
				if(manageMap.get("src")!=null&&!manageMap.get("src").equals("")){
					if(!isStop&&audioPlayer!=null){ //如果是播放过又暂停恢复播放
						audioPlayer.start();
						isStop = false;
					}else{
						playAudioPlayer(playWebview,(String)manageMap.get("src"));
						setMusicNotification(playWebview,manageMap);
					}
					remoteViews.setImageViewResource(R.id.widget_play, R.drawable.widget_btn_pause_normal);
					isPlay = true;
					setNotification();
					Map<String,Object> onStateMap = new HashMap<String,Object>();
					onStateMap.put("message", "success");
					onStateMap.put("stateChanged",3);
					emit(EventType.STATE,onStateMap);
				}
				Map<String,Object> onStateMap = new HashMap<String,Object>();
				onStateMap.put("message", "success");
				onStateMap.put("type",100);
				emit(EventType.REMOTE,onStateMap);
			} else if (intent.getAction().equals(ACTION_NEXT)) {
				Map<String,Object> onStateMap = new HashMap<String,Object>();
				onStateMap.put("message", "success");
				onStateMap.put("type",104);
				emit(EventType.REMOTE,onStateMap);
			} else if (intent.getAction().equals(ACTION_PAUSE)) {
				// The button and notification are updated even when no player exists, but STATE 9
				// is sent only when there is a player to pause.
				remoteViews.setImageViewResource(R.id.widget_play, R.drawable.widget_btn_play_normal);
				isPlay = false;
				setNotification();
				if(audioPlayer!=null){
					audioPlayer.pause();
					Map<String,Object> onStateMap = new HashMap<String,Object>();
					onStateMap.put("message", "success");
					onStateMap.put("stateChanged",9);
					emit(EventType.STATE,onStateMap);
				}
				Map<String,Object> onStateMap = new HashMap<String,Object>();
				onStateMap.put("message", "success");
				onStateMap.put("type",101);
				emit(EventType.REMOTE,onStateMap);
			} else if (intent.getAction().equals(ACTION_PRV)) {
				Map<String,Object> onStateMap = new HashMap<String,Object>();
				onStateMap.put("message", "success");
				onStateMap.put("type",105);
				emit(EventType.REMOTE,onStateMap);
			}else if (intent.getAction().equals(ACTION_CLOSE)) {
				// Removes the notification under the same id 100 that setNotification uses;
				// playback is left running.
				if(remoteViews!=null){
					manager.cancel(100);
				}
				Map<String,Object> onStateMap = new HashMap<String,Object>();
				onStateMap.put("message", "success");
				onStateMap.put("type",102);
				emit(EventType.REMOTE,onStateMap);
			}

		}
	}
	/**
	 * The cover image is fetched over the network, which must not run on the main thread. For that
	 * reason the RemoteViews are built here and the cover and the notification are added on a new
	 * thread. A null or empty cover URL leaves the album image empty.
	 */
	public void setMusicNotification(final IWebview pWebview,Map<String,Object> dataMap){
		// regFilter registers the receiver on the first call only, because it checks whether the
		// receiver already exists.
		try {
			regFilter(pWebview);
			final String imgUrl = (String)dataMap.get("coverImgUrl");
			final String title = (String)dataMap.get("title");
			final String epname = (String)dataMap.get("epname");
			// A new layout on every call also resets the play button to the pause image, which the
			// next line sets.
			remoteViews = new RemoteViews(pWebview.getActivity().getPackageName(), R.layout.customnotice);
			remoteViews.setTextViewText(R.id.widget_title,title);
			remoteViews.setTextViewText(R.id.widget_artist,epname);
			// 设置播放图片为图片为暂停图片
			remoteViews.setImageViewResource(R.id.widget_play,R.drawable.widget_btn_pause_normal);
			manager = (NotificationManager) pWebview.getActivity()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// setImageViewBitmap with null clears the album image, which is the result when the
			// URL is empty or getbitmap fails. The worker's setNotification posts the notification
			// once the download has finished or failed.
			new Thread(new Runnable() {
				public void run() {
					Bitmap bitmap = null;
					if (imgUrl != null&&!imgUrl.equals("")) {
						bitmap = getbitmap(imgUrl);
					}
					remoteViews.setImageViewBitmap(R.id.widget_album, bitmap);
					// 在状态栏显示Notification
					setNotification();
				}
			}).start();
		}catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	//监听广播
	private void regFilter(IWebview pWebview){
		// The null check on receiver keeps the five actions from being registered twice.
		if(pWebview != null && receiver == null){
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_PAUSE);
			filter.addAction(ACTION_PLAY);
			filter.addAction(ACTION_NEXT);
			filter.addAction(ACTION_PRV);
			filter.addAction(ACTION_CLOSE);
			filter.setPriority(700);
			receiver = new LocalMusicBroadcastReceiver();
			// From Android 13 on, the receiver is registered as not exported, so only broadcasts
			// from this app reach it; the intents built in setNotification set the package name
			// for that reason.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				pWebview.getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				pWebview.getContext().registerReceiver(receiver,filter);
			}
		}
	}
	/**
	 * Set by setBackgroundAudioManager; setNotification does nothing while it is null.
	 */
	private IWebview notifiWebview;
	/**
	 * Builds a new Notification on every call around the current remoteViews and posts it under id
	 * 100, replacing the previous one. The play button's intent is chosen from isPlay, so callers
	 * update isPlay first.
	 */
	@SuppressLint("NewApi") private void setNotification() {
		if(notifiWebview!=null){
			// 定义Notification的各种属性
			NotificationCompat.Builder builder = new NotificationCompat.Builder(notifiWebview.getActivity());
			// 设置通知图标
			builder.setSmallIcon(R.drawable.icon);
			Intent intent = new Intent( notifiWebview.getContext(), notifiWebview.getActivity().getClass());
			// Each PendingIntent gets its own request code, from 1 to 6, and FLAG_UPDATE_CURRENT
			// refreshes an existing one with the same code instead of creating a duplicate.
			PendingIntent intent_go = PendingIntent.getActivity(notifiWebview.getContext(),5,intent,PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.notice,intent_go);
			String packageName = notifiWebview.getContext().getPackageName();
			Intent close = new Intent();
			close.setAction(ACTION_CLOSE);
			close.setPackage(packageName);
			PendingIntent intent_close = PendingIntent.getBroadcast(notifiWebview.getActivity(), 4, close, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.widget_close,intent_close);
			// 点击上一首
			Intent prv = new Intent();
			prv.setAction(ACTION_PRV);
			prv.setPackage(packageName);
			PendingIntent intent_prev = PendingIntent.getBroadcast(notifiWebview.getActivity(), 1, prv, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.widget_prev, intent_prev);
			// 点击播放、暂停
			if (isPlay) {
				Intent playorpause = new Intent();
				playorpause.setAction(ACTION_PAUSE);
				playorpause.setPackage(packageName);
				PendingIntent intent_play = PendingIntent.getBroadcast(notifiWebview.getActivity(), 2, playorpause, PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setOnClickPendingIntent(R.id.widget_play, intent_play);
			} else {
				Intent playorpause = new Intent();
				playorpause.setAction(ACTION_PLAY);
				playorpause.setPackage(packageName);
				PendingIntent intent_play = PendingIntent.getBroadcast(notifiWebview.getActivity(), 6, playorpause, PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setOnClickPendingIntent(R.id.widget_play, intent_play);
			}
			// 点击下一首
			Intent next = new Intent();
			next.setAction(ACTION_NEXT);
			next.setPackage(packageName);
			PendingIntent intent_next = PendingIntent.getBroadcast(notifiWebview.getActivity(), 3, next, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.widget_next, intent_next);
			Notification notify = builder.build();
			// The same layout is used for both the collapsed and the expanded view.
			notify.contentView = remoteViews;
			notify.bigContentView = remoteViews;
			// Plain assignment replaces any flags set by the builder with FLAG_ONGOING_EVENT
			// alone, which keeps the notification from being swiped away.
			notify.flags = Notification.FLAG_ONGOING_EVENT;
			notify.icon = R.drawable.icon;
			// 用manager的notify方法通知用户生成标题栏消息通知
			manager.notify(100, notify);
		}

	}
	/**
	 * Any exception while setting up the source or the listeners ends in the catch below, which
	 * emits STOP with stopReason -1 and releases the player.
	 */
	public void playAudioPlayer(IWebview pWebview,String src){
		try {
			IApp iApp = pWebview.obtainFrameView().obtainApp();
			if(audioPlayer == null){
				audioPlayer = new MediaPlayer();
			}else{
				// reset puts a used player back in the idle state, where MediaPlayer accepts a new
				// data source.
				audioPlayer.reset();
			}
			String path;
			// content URIs are opened through the activity. Other non-network paths are copied out
			// of the app's private folder when needed and made absolute, and network paths are
			// URL-decoded, so "%20" becomes a space.
			if(src.startsWith("content://")){
				Uri uri = Uri.parse(src);
				audioPlayer.setDataSource(pWebview.getActivity(),uri);
			} else{
				if (!PdrUtil.isNetPath(src)) {
					path = iApp.convert2AbsFullPath(pWebview.obtainFullUrl(), iApp.checkPrivateDirAndCopy2Temp(src));
				} else {
					path = URLDecoder.decode(src,"utf-8");
				}
				audioPlayer.setDataSource(path);
			}
			// From here until onPrepared, play and set calls with a src are refused, and pause and
			// seek are deferred. Resetting startTime keeps an earlier seek from applying to the
			// new source.
			isPrepare = false;
			isPause = false;
			startTime = 0;
			// 注册监听，webview关闭后停止播放音频文件
			((AdaFrameView) pWebview.obtainFrameView()).addFrameViewListener(this);
			iApp.registerSysEventListener(this, ISysEventListener.SysEventType.onStop);
			// Starts playback first, then applies a pending seek converted to milliseconds, then a
			// pending pause. The seek fires onSeekComplete, which starts playback again unless
			// isPause is set.
			audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					Map<String,Object> onStateMap = new HashMap<String,Object>();
					onStateMap.put("message", "success");
					onStateMap.put("stateChanged",5);
					emit(EventType.STATE,onStateMap);
					Logger.d("AudioFeatureImpl", "onPrepared ");
					audioPlayer.start();
					if (startTime > 0) {
						audioPlayer.seekTo(startTime * 1000);
					}
					if(isPause){
						audioPlayer.pause();
					}
					isPlay = !isPause;
					setNotification();
					isPrepare = true;
					isStop = false;
					Map<String,Object> onStateMap1 = new HashMap<String,Object>();
					onStateMap1.put("message", "success");
					onStateMap1.put("stateChanged",3);
					emit(EventType.STATE,onStateMap1);

				}
			});
			audioPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(MediaPlayer mp) {
					// A completed seek resumes playback, including a seek made while paused, but
					// not after a pause requested before preparation finished.
					if(!isPause)
						mp.start();
					isStop = false;
					// The position is converted to seconds, so 30500 ms is reported as 30.5.
					Map<String, Object> onTimeMap = new HashMap<String, Object>();
					onTimeMap.put("message", "success");
					onTimeMap.put("seek", 0.001 * mp.getCurrentPosition());
					emit(EventType.TIMEUPDATE,onTimeMap);

				}
			});
			audioPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					Logger.d("AudioFeatureImpl", "onVideoSizeChanged width=" + width + ";height=" + height);
				}
			});

			audioPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					Logger.d("AudioFeatureImpl", "onInfo what=" + what + ";extra=" + extra);
					return false;
				}
			});
			if(DeviceInfo.sDeviceSdkVer>=Build.VERSION_CODES.JELLY_BEAN){
				audioPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
					@Override
					public void onTimedText(MediaPlayer mp, TimedText text) {
						Logger.d("AudioFeatureImpl", "onTimedText " + text);
					}
				});
			}

			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion. STATE 16 from releasePlayer comes before STOP with stopReason -1.
			audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Logger.d("AudioFeatureImpl", "setOnErrorListener what=" + what + ";extra=" + extra);
					//what = 1 MEDIA_ERROR_UNKNOWN
					// extra = -1004  MEDIA_ERROR_IO 文件或网络相关的IO操作错误
					// extra = -1007 MEDIA_ERROR_MALFORMED 比特流编码标准或文件不符合相关规范
					// extra = -1010 MEDIA_ERROR_UNSUPPORTED 比特流编码标准或文件符合相关规范，但媒体框架不支持该功能
					// extra = -110 MEDIA_ERROR_TIMED_OUT 一些操作花太多时间，也就是超时
					// extra = 1 MEDIA_ERROR_SYSTEM (表示有其他错误）
					//what = 100  MEDIA_ERROR_SERVER_DIED 媒体服务器死机
					// extra = -1007 MEDIA_ERROR_MALFORMED 比特流编码标准或文件不符合相关规范
					// extra = -1010 MEDIA_ERROR_UNSUPPORTED 比特流编码标准或文件符合相关规范，但媒体框架不支持该功能
					// extra = -110 MEDIA_ERROR_TIMED_OUT 一些操作花太多时间，也就是超时
					if(audioPlayer!=null){
						releasePlayer();
					}
					Map<String,Object> onStateMap = new HashMap<String,Object>();
					onStateMap.put("message", "success");
					onStateMap.put("stopReason",-1);
					emit(EventType.STOP,onStateMap);
					switch (extra) {
						case -1004:
						case -1007:
						case -1010:
						case -110:
						case 1:
							break;
						default:
					}
					return true;
				}
			});
			audioPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					buffered = percent;
					Logger.d("AudioFeatureImpl", "onBufferingUpdate " + percent);

				}
			});
			// STOP with stopReason 1 is sent before releasePlayer's STATE 16. Because the player
			// is released, the next play rebuilds it and starts the source from the beginning.
			audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Map<String,Object> onStateMap = new HashMap<String,Object>();
					onStateMap.put("message", "success");
					onStateMap.put("stopReason",1);
					emit(EventType.STOP,onStateMap);
					remoteViews.setImageViewResource(R.id.widget_play, R.drawable.widget_btn_play_normal);
					isPlay = false;
					setNotification();
					Logger.d("AudioFeatureImpl", "onCompletion ");
					releasePlayer();
				}
			});
			// Returns at once; onPrepared or onError is called later.
			audioPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			Map<String,Object> onStateMap = new HashMap<String,Object>();
			onStateMap.put("message", "success");
			onStateMap.put("stopReason",-1);
			emit(EventType.STOP,onStateMap);
			releasePlayer();
		}
	}
	/**
	 * Sets isStop before nulling the player, so play paths take the rebuild branch, and isPrepare,
	 * since no preparation is left pending. Safe to call repeatedly: once audioPlayer is null it
	 * does nothing, and STATE 16 is emitted only once.
	 */
	void releasePlayer(){
		// stop comes before release, and the listeners are removed through playWebview.
		if(audioPlayer!=null){
			isStop = true;
			isPrepare = true;
			audioPlayer.stop();
			audioPlayer.release();
			Map<String,Object> onStateMap = new HashMap<String,Object>();
			onStateMap.put("message", "success");
			onStateMap.put("stateChanged",16);
			emit(EventType.STATE,onStateMap);
			if (playWebview != null) {
				// 移除监听，webview关闭后停止播放音频文件
				((AdaFrameView) playWebview.obtainFrameView()).removeFrameViewListener(this);
				playWebview.obtainFrameView().obtainApp().unregisterSysEventListener(this, ISysEventListener.SysEventType.onStop);
			}
			// Once audioPlayer is null, later calls do nothing, and getBackgroundAudioManager
			// stops refreshing its status fields.
			audioPlayer = null;
		}
	}
	/**
	 * Cancels notification id 100 once remoteViews exists, and unregisters the receiver registered
	 * by regFilter.
	 */
	@Override
	public void dispose(String appid) {
		super.dispose(appid);
		if(remoteViews!=null){
			manager.cancel(100);
		}
		if(receiver!=null&&notifiWebview!=null){
			notifiWebview.getActivity().unregisterReceiver(receiver);
		}
	}
	/**
	 * A blocking download, called from setMusicNotification's worker thread. Any exception, and
	 * running out of memory while decoding, gives null, which leaves the album image empty.
	 */
	public static Bitmap getbitmap(String imageUri) {
		Bitmap bitmap;
		HttpURLConnection conn = null;
		try {
			URL myFileUrl = new URL(imageUri);
			conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			// decodeStream returns null when the downloaded data cannot be decoded as an image.
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
			bitmap = null;
		}
		catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		} finally {
			// Disconnecting also closes the input stream.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bitmap;
	}


}
