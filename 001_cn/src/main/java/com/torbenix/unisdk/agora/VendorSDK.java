/*
 * Connects a host that sends string call types with JSON payloads to a real-time voice engine, and
 * reports the engine's callbacks back to that host as events. jsonCast routes each CAST_ call to a
 * private method that parses the JSON, checks that the engine exists and calls the matching engine
 * method; jsonSyncCall answers one capability query. vendorInit only stores the delegate, app id
 * and log level, and the engine is built later on CAST_INIT_ENGINE, so every engine call made
 * before then returns without effect. Engine callbacks reach mRtcEventHandler, which sends EVT_
 * events through the delegate as JSON strings. Numeric voice user ids and string player ids are
 * kept in two static maps that join calls and account callbacks fill, and a separate per-channel
 * map is filled by CAST_UPDATE_PLAYER_ID_MAP and read through getPlayerIdByUid.
 */
package com.torbenix.unisdk.agora;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.torbenix.fenvevio.utils.JsonUtil;
import com.torbenix.fenvevio.utils.LogUtil;
import com.torbenix.unisdk.InitListener;
import com.torbenix.unisdk.SDKDelegate;
import com.torbenix.unisdk.SDKProxyBase;
import com.torbenix.unisdk.agora.export.AgoraExport;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IAudioFrameObserver;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.LeaveChannelOptions;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.UserInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the base class for getActivity, which supplies the context when CAST_INIT_ENGINE
 * builds the engine, and for onVendorInitSuccess, which vendorInit calls once it has read its
 * parameters.
 */
public class VendorSDK extends SDKProxyBase {
    private static final String tag = "AGORA";

    //vendor name
    private static final String vendor_name = "AGORA";

    //vendor exported methods
    private static final String CAST_INIT_ENGINE = "CAST_INIT_ENGINE";
    private static final String CAST_JOIN_CHANNEL = "CAST_JOIN_CHANNEL";
    private static final String CAST_LEAVE_CHANNEL = "CAST_LEAVE_CHANNEL";
    private static final String CAST_LEAVE_CHANNEL_EX = "CAST_LEAVE_CHANNEL_EX";
    private static final String CAST_ADD_LISTENER = "CAST_ADD_LISTENER";
    private static final String CAST_REMOVE_LISTENER = "CAST_REMOVE_LISTENER";
    private static final String CAST_SET_LISTENER = "CAST_SET_LISTENER";
    private static final String CAST_ENABLE_AUDIO_VOLUME_INDICATION = "CAST_ENABLE_AUDIO_VOLUME_INDICATION";
    private static final String CAST_MUTE_LOCAL = "CAST_MUTE_LOCAL";
    private static final String CAST_MUTE_LOCAL_EX = "CAST_MUTE_LOCAL_EX";
    private static final String CAST_MUTE_REMOTE = "CAST_MUTE_REMOTE";
    private static final String CAST_MUTE_REMOTE_EX = "CAST_MUTE_REMOTE_EX";
    private static final String CAST_MUTE_REMOTE_ALL_EX = "CAST_MUTE_REMOTE_ALL_EX";
    private static final String CAST_MUTE_REMOTE_ALL = "CAST_MUTE_REMOTE_ALL";
    private static final String CAST_ADJUST_PLAYING_VOLUME = "CAST_ADJUST_PLAYING_VOLUME";
    private static final String CAST_ADJUST_RECORD_VOLUME = "CAST_ADJUST_RECORD_VOLUME";
    private static final String CAST_SET_PARAMETERS = "CAST_SET_PARAMETERS";
    private static final String CAST_SET_DEFAULT_AUDIO_ROUTE_TO_SPEAKER = "CAST_SET_DEFAULT_AUDIO_ROUTE_TO_SPEAKER";
    private static final String CAST_SET_AUDIO_PROFILE = "CAST_SET_AUDIO_PROFILE";
    private static final String CAST_SET_AUDIO_SCENARIO = "CAST_SET_AUDIO_SCENARIO";
    private static final String CAST_ENABLE_LOCAL_AUDIO = "CAST_ENABLE_LOCAL_AUDIO";
    private static final String CAST_SET_CHANNEL_PROFILE = "CAST_SET_CHANNEL_PROFILE";
    private static final String CAST_SET_CLIENT_ROLE = "CAST_SET_CLIENT_ROLE";
    private static final String CAST_JOIN_CHANNEL_WITH_TOKEN = "CAST_JOIN_CHANNEL_WITH_TOKEN";
    private static final String CAST_JOIN_CHANNEL_EX = "CAST_JOIN_CHANNEL_EX";
    private static final String CAST_SET_ENABLE_SPEAKER = "CAST_SET_ENABLE_SPEAKER";
    private static final String CAST_REGISTER_AUDIO_FRAME_OBSERVER = "CAST_REGISTER_AUDIO_FRAME_OBSERVER";
    private static final String CAST_UNREGISTER_AUDIO_FRAME_OBSERVER = "CAST_UNREGISTER_AUDIO_FRAME_OBSERVER";
    private static final String CAST_UPDATE_PLAYER_ID_MAP = "CAST_UPDATE_PLAYER_ID_MAP";
    /**
     * The only call type handled by jsonSyncCall; every CAST_ name above goes through jsonCast
     * instead.
     */
    private static final String SYNC_IS_COMPAT_NEW_API = "SYNC_IS_COMPAT_NEW_API";


    //vendor events
    private static final String EVT_ERROR = "EVT_ERROR";
    private static final String EVT_AUDIO_VOLUME_INDICATION = "EVT_AUDIO_VOLUME_INDICATION";
    private static final String EVT_JOIN_CHANNEL_SUCC = "EVT_JOIN_CHANNEL_SUCC";
    private static final String EVT_JOIN_CHANNEL_FAIL = "EVT_JOIN_CHANNEL_FAIL";
    /**
     * Leave failures are sent under the literal name EVT_LEAVE_CHANNEL_FAIL, which has no constant
     * in this list.
     */
    private static final String EVT_LEAVE_CHANNEL_SUCC = "EVT_LEAVE_CHANNEL_SUCC";
    private static final String EVT_USER_MUTED = "EVT_USER_MUTED";
    private static final String EVT_USER_JOINED = "EVT_USER_JOINED";
    private static final String EVT_USER_OFFLINE = "EVT_USER_OFFLINE";
    private static final String EVT_REJOIN_CHANNEL_SUCC = "EVT_REJOIN_CHANNEL_SUCC";
    private static final String EVT_CONNECTION_LOST = "EVT_CONNECTION_LOST";
    private static final String EVT_CONNECTION_STATE_CHANGED = "EVT_CONNECTION_STATE_CHANGED";
    private static final String EVT_LOCAL_AUDIO_STATE_CHANGED = "EVT_LOCAL_AUDIO_STATE_CHANGED";
    private static final String EVT_PLAYBACK_AUDIO_FRAME_BEFORE_MIXING = "EVT_PLAYBACK_AUDIO_FRAME_BEFORE_MIXING";



    /**
     * Voice uid to player id, static and so shared by every instance. Written by
     * onUserInfoUpdated, onLocalUserRegistered, joinChannelWithToken and joinChannelEx; read by
     * the user, join and volume callbacks, which fall back to "" when a uid has no entry; cleared
     * when the main channel is left.
     */
    private final static SparseArray<String> uidToPlayerId = new SparseArray<>();
    /**
     * Player id to voice uid, written at the same four places as uidToPlayerId. The only reader is
     * muteRemote, when a request names a player and not a voice uid; putting a player id again
     * replaces its earlier uid.
     */
    private final static Map<String, Integer> playerToUid = new HashMap<>();

    /**
     * Channel id to a voice-uid-to-player-id table, kept apart from the two maps above. Only
     * updatePlayerIdMap writes it, under a lock on this map, and only getPlayerIdByUid reads it.
     */
    private static Map<String, SparseArray<String>> sChannelVoiceUidToPlayerMap = new HashMap<String, SparseArray<String>>();

    /**
     * Set in vendorInit; every event from the handler and from the join and leave methods goes
     * through it, so vendorInit must run before the engine is created.
     */
    private SDKDelegate mDelegate;
    /**
     * Null until CAST_INIT_ENGINE, and that null is the "not initialised" state that
     * isEngineNotInit checks. It is created once and never reset here.
     */
    private RtcEngineEx mRtcEngine;
    /**
     * Stays "" if vendorInit's params lack the key, because the JSONException from getString is
     * caught there.
     */
    private String appId = "";
    /**
     * Read only in initializeAgoraEngine; "" falls through to the no-logging level there.
     */
    private String logLevel = "";
    /** Extra connections whose leave has been asked for and not yet heard in onLeaveChannel. */
    private final AtomicInteger pendingExLeaves = new AtomicInteger();

    /**
     * Handed to the engine in RtcEngineConfig and passed again to joinChannelEx, so callbacks for
     * the main channel and for every extra connection arrive here. The user, mute and volume
     * payloads carry no channel, so a receiver cannot tell from them which connection they came
     * from.
     */
    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {

        // Log-only callbacks; nothing is sent to the delegate for this one or for
        // onMediaEngineLoadSuccess.
        @Override
        public void onMediaEngineStartCallSuccess() {
            LogUtil.i(tag, "onMediaEngineStartCallSuccess");
        }

        @Override
        public void onMediaEngineLoadSuccess() {
            LogUtil.i(tag, "onMediaEngineLoadSuccess");
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            LogUtil.i(tag, "onLeaveChannel");
            try {
                // Only the uid-to-player direction is cleared here. playerToUid keeps its entries
                // after leaving, so muteRemote can still resolve a player id from an earlier
                // session. The leave of an extra connection clears nothing, as the main channel
                // and other connections may still be joined.
                if (pendingExLeaves.get() > 0) {
                    pendingExLeaves.decrementAndGet();
                } else {
                    uidToPlayerId.clear();
                }

                // The leave event always has an empty JSON object as its payload, whether the main
                // channel or an extra connection was left.
                JSONObject jsonEventParams = new JSONObject();
                mDelegate.onEvent(vendor_name, EVT_LEAVE_CHANNEL_SUCC, jsonEventParams.toString(), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Sent for a remote user joining. The player id is "" if no mapping has been recorded for
        // the uid yet, so voice_user_id always carries the raw uid and a receiver can still
        // resolve it later.
        @Override
        public void onUserJoined(final int uid, int elapsed) {
            try {
                String playerId = uidToPlayerId.get(uid, "");
                LogUtil.i(tag, "onUserJoined, playerId: " + playerId + " ,elapsed: " + elapsed);

                JSONObject jsonEventParams = new JSONObject();
                jsonEventParams.put("uid", playerId);
                jsonEventParams.put("elapsed", elapsed);
                jsonEventParams.put("voice_user_id", uid);

                mDelegate.onEvent(vendor_name, EVT_USER_JOINED, jsonEventParams.toString(), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Same payload shape as onUserJoined, with the engine's offline reason code in place of
        // elapsed. The map entry for the uid is kept after this event.
        @Override
        public void onUserOffline(final int uid, int reason) {
            try {
                String playerId = uidToPlayerId.get(uid, "");
                LogUtil.i(tag, "onUserOffline, playerId: " + playerId + " ,reason: " + reason);

                JSONObject jsonEventParams = new JSONObject();
                jsonEventParams.put("uid", playerId);
                jsonEventParams.put("reason", reason);
                jsonEventParams.put("voice_user_id", uid);

                mDelegate.onEvent(vendor_name, EVT_USER_OFFLINE, jsonEventParams.toString(), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reports a remote user's audio mute state; the uid lookup gives "" for unmapped users, as
        // in onUserJoined.
        @Override
        public void onUserMuteAudio(final int uid, final boolean muted) {
            try {
                String playerId = uidToPlayerId.get(uid, "");
                LogUtil.i(tag, "onUserMuteAudio, playerId: " + playerId + " ,muted: " + muted);

                JSONObject jsonEventParams = new JSONObject();
                jsonEventParams.put("uid", playerId);
                jsonEventParams.put("muted", muted);
                jsonEventParams.put("voice_user_id", uid);

                mDelegate.onEvent(vendor_name, EVT_USER_MUTED, jsonEventParams.toString(), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Sent for the main channel and for each extra connection joined through joinChannelEx,
        // since both use this handler. The channel field is what tells them apart.
        @Override
        public void onJoinChannelSuccess(String channel, final int uid, int elapsed) {
            super.onJoinChannelSuccess(channel, uid, elapsed);
            try {
                String playerId = uidToPlayerId.get(uid, "");
                LogUtil.i(tag, "onJoinChannelSuccess, playerId: " + playerId + " ,channel: " + channel);

                JSONObject jsonEventParams = new JSONObject();
                jsonEventParams.put("channel", channel);
                jsonEventParams.put("uid", playerId);
                jsonEventParams.put("elapsed", elapsed);
                jsonEventParams.put("voice_user_id", uid);

                mDelegate.onEvent(vendor_name, EVT_JOIN_CHANNEL_SUCC, jsonEventParams.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Same payload as the join event, under its own event name, so a receiver can tell a
        // reconnect from a first join.
        @Override
        public void onRejoinChannelSuccess(String channel, final int uid, int elapsed) {
            try {
                String playerId = uidToPlayerId.get(uid, "");
                LogUtil.i(tag, "onRejoinChannelSuccess, playerId: " + playerId);

                JSONObject jsonEventParams = new JSONObject();
                jsonEventParams.put("channel", channel);
                jsonEventParams.put("uid", playerId);
                jsonEventParams.put("elapsed", elapsed);
                jsonEventParams.put("voice_user_id", uid);

                mDelegate.onEvent(vendor_name, EVT_REJOIN_CHANNEL_SUCC, jsonEventParams.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Fills both maps from the account the engine reports for a remote uid; a null account is
        // skipped. For example, uid 42 reported as "p1" gives {42:"p1"} and {"p1":42}; if uid 42
        // is later reported as "p2", uidToPlayerId becomes {42:"p2"} while playerToUid holds both
        // "p1" and "p2" pointing at 42.
        @Override
        public void onUserInfoUpdated(int uid, UserInfo userInfo) {
            super.onUserInfoUpdated(uid, userInfo);
            if (userInfo.userAccount != null) {
                LogUtil.i(tag, "onUserInfoUpdated, uid: " + uid + " ,userAccount: " + userInfo.userAccount);
                uidToPlayerId.put(uid, userInfo.userAccount);
                playerToUid.put(userInfo.userAccount, uid);
            }
        }

        // Same mapping for the local user's own uid and account, which lets the joinChannel path,
        // which passes an account and no numeric uid, resolve its own uid.
        @Override
        public void onLocalUserRegistered(int uid, String userAccount) {
            super.onLocalUserRegistered(uid, userAccount);
            if (userAccount != null) {
                LogUtil.i(tag, "onLocalUserRegister uid: " + uid + " ,userAccount: " + userAccount);
                uidToPlayerId.put(uid, userAccount);
                playerToUid.put(userAccount, uid);
            }
        }

        // getErrorMsg gets the raw positive code here; the join and leave methods negate their
        // negative return codes before calling it.
        @Override
        public void onError(int err) {
            super.onError(err);
            LogUtil.i(tag, "onError: " + err);
            try {
                JSONObject jsonEventParams = new JSONObject();
                jsonEventParams.put("code", err);
                jsonEventParams.put("message", getErrorMsg(err));

                mDelegate.onEvent(vendor_name, EVT_ERROR, jsonEventParams.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Unlike the other callbacks this one has no try block; the payload is an empty object.
        @Override
        public void onConnectionLost() {
            super.onConnectionLost();
            LogUtil.i(tag, "onConnectionLost: ");
            JSONObject jsonEventParams = new JSONObject();
            mDelegate.onEvent(vendor_name, EVT_CONNECTION_LOST, jsonEventParams.toString(), null);
        }

        // Forwards the engine's state and reason numbers unchanged; no mapping to names is done
        // here.
        @Override
        public void onConnectionStateChanged(int state, int reason) {
            super.onConnectionStateChanged(state, reason);
            LogUtil.i(tag, "onConnectionStateChanged state: " + state + ", reason: " + reason);
            try {
                JSONObject jsonEventParams = new JSONObject();
                jsonEventParams.put("state", state);
                jsonEventParams.put("reason", reason);
                mDelegate.onEvent(vendor_name, EVT_CONNECTION_STATE_CHANGED, jsonEventParams.toString(), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLocalAudioStateChanged(int state, int reason) {
            super.onLocalAudioStateChanged(state, reason);
            LogUtil.i(tag, "onLocalAudioStateChanged state: " + state + ", reason: " + reason);
            try {
                JSONObject jsonEventParams = new JSONObject();
                jsonEventParams.put("state", state);
                jsonEventParams.put("reason", reason);
                mDelegate.onEvent(vendor_name, EVT_LOCAL_AUDIO_STATE_CHANGED, jsonEventParams.toString(), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Builds one entry per speaker with the player id, raw uid, volume and vad. For example,
        // speakers {uid 0, volume 120} and {uid 7, volume 30} with 7 unmapped give
        // [{"uid":"0",...},{"uid":"",...,"voice_user_id":7}] plus total_volume.
        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            try {
                JSONObject jsonEventParams = new JSONObject();
                JSONArray speakerArray = new JSONArray();

                for (AudioVolumeInfo speaker : speakers) {
                    int uid = speaker.uid;
                    String playerId = "";
                    // A uid of 0 gets the fixed player id "0" instead of a map lookup, so it never
                    // comes out as "".
                    if (uid == 0) {
                        playerId = "0";
                    } else {
                        playerId = uidToPlayerId.get(uid, "");
                    }
                    int volume = speaker.volume;
                    int vad  = speaker.vad;
                    JSONObject speakerObj = new JSONObject();
                    speakerObj.put("uid", playerId);
                    speakerObj.put("voice_user_id", uid);
                    speakerObj.put("volume", volume);
                    speakerObj.put("vad", vad);
                    speakerArray.put(speakerObj);
                }
                jsonEventParams.put("speakers", speakerArray);
                jsonEventParams.put("total_volume", totalVolume);

                mDelegate.onEvent(vendor_name, EVT_AUDIO_VOLUME_INDICATION, jsonEventParams.toString(), null);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Taken once, when the instance is built; registerAudioFrameObserver hands this same object to
     * the engine, and unregisterAudioFrameObserver replaces it with null.
     */
    private IAudioFrameObserver mAudioFrameObserver = AgoraExport.getInternalObserver();

    /**
     * Reads the per-channel table that updatePlayerIdMap fills, returning "" when either the
     * channel or the uid is unknown. For example, after channel "c1" gets {"p1":42}, ("c1",42)
     * gives "p1", ("c1",43) gives "" and ("c2",42) gives "" with a warning.
     */
    public static String getPlayerIdByUid(String channelId, int voiceUid) {
        SparseArray<String> map = sChannelVoiceUidToPlayerMap.get(channelId);
        if (map == null) {
            LogUtil.w(tag, "getPlayerIdByUid failed, no map for channeld:" + channelId + ", voiceUserId:" + voiceUid);
            return "";
        }
        String playerId = map.get(voiceUid);
        if (playerId == null) {
            playerId = "";
        }
        LogUtil.d(tag, "getPlayerIdByUid, channelId:" + channelId + ", voiceUserId:" + voiceUid + ", playerId:" + playerId);
        return playerId;
    }

    /**
     * True only while mRtcEngine is null. Every engine-facing method, and getErrorMsg, returns at
     * once on true, so calls made before CAST_INIT_ENGINE are dropped without any event.
     */
    private boolean isEngineNotInit() {
        if (mRtcEngine == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only records settings and the delegate; no engine is built here. The listener argument is
     * not used in this method.
     */
    @Override
    protected void vendorInit(Activity context, JSONObject jsonParams, InitListener listener, SDKDelegate delegate) {
        this.mDelegate = delegate;
        try {
            // appId and logLevel are read in separate try blocks, so a missing appId does not stop
            // logLevel from being read.
            appId = jsonParams.getString("appId");
            LogUtil.i(tag, "appId: " + appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            logLevel = jsonParams.getString("logLevel");
            LogUtil.i(tag, "logLevel: " + logLevel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached even when both keys were missing, so init is reported as a success with empty
        // settings.
        onVendorInitSuccess();
    }

    /**
     * Builds the engine from the settings saved by vendorInit, with mRtcEventHandler as its event
     * handler. Because of the early return, a second CAST_INIT_ENGINE keeps the first engine and
     * its config.
     */
    private void initializeAgoraEngine(Activity context) {
        if (!isEngineNotInit()) {
            return;
        }
        try {
            RtcEngineConfig config = new RtcEngineConfig();
            config.mContext = context;
            config.mAppId = appId;
            config.mEventHandler = mRtcEventHandler;
            // The level name is matched case-insensitively: "WARN" gives LOG_LEVEL_WARN, while
            // "debug", "" or any other value gives LOG_LEVEL_NONE.
            if ("info".equalsIgnoreCase(logLevel)) {
                config.mLogConfig.level = Constants.LogLevel.getValue(Constants.LogLevel.LOG_LEVEL_INFO);
            } else if ("warn".equalsIgnoreCase(logLevel)) {
                config.mLogConfig.level = Constants.LogLevel.getValue(Constants.LogLevel.LOG_LEVEL_WARN);
            } else if ("error".equalsIgnoreCase(logLevel)) {
                config.mLogConfig.level = Constants.LogLevel.getValue(Constants.LogLevel.LOG_LEVEL_ERROR);
            } else if ("fatal".equalsIgnoreCase(logLevel)) {
                config.mLogConfig.level = Constants.LogLevel.getValue(Constants.LogLevel.LOG_LEVEL_FATAL);
            } else {
                config.mLogConfig.level = Constants.LogLevel.getValue(Constants.LogLevel.LOG_LEVEL_NONE);
            }
            // The cast to RtcEngineEx gives access to the extra-connection calls such as
            // joinChannelEx, leaveChannelEx and the other *Ex methods.
            mRtcEngine = (RtcEngineEx)RtcEngine.create(config);
            LogUtil.i(tag, "agora sdk version: " + RtcEngineEx.getSdkVersion());
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e));
            // Unlike every other method here, a failure is rethrown rather than swallowed;
            // mRtcEngine then stays null, so later calls do nothing.
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * Joins the main channel under the player id string as a user account. Nothing is put in the
     * maps here; on this path the handler's account callbacks fill them. voice_channel is
     * required: without it a JSONException is caught and no event is sent. extData is only logged.
     */
    private void joinChannel(String params) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject jsonParams = new JSONObject(params);
            String token = null;
            if (jsonParams.has("token")) {
                token = jsonParams.getString("token");
            }
            String channel = jsonParams.getString("voice_channel");
            String extData = "";
            if (jsonParams.has("extData")) {
                extData = jsonParams.getString("extData");
            }
            String uid = "";
            if (jsonParams.has("uid")) {
                uid = jsonParams.getString("uid");
            }
            LogUtil.i(tag, "token: " + (token != null ? "***" : null) + " ,channel: " + channel + " ,extData: " + extData + " ,playerId: " + uid);
            // The token is masked in the log above, and "" is passed when uid is absent.
            int retCode = mRtcEngine.joinChannelWithUserAccount(token, channel, uid);
            // Only a negative return counts as failure. For example, -2 is sent as code -2 with
            // the message looked up for 2.
            if (retCode < 0) {
                JSONObject jsonEventParams = new JSONObject();
                jsonEventParams.put("code", retCode);
                jsonEventParams.put("message", getErrorMsg(- retCode));
                mDelegate.onEvent(vendor_name, EVT_JOIN_CHANNEL_FAIL, jsonEventParams.toString(), null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the main channel with a numeric voice uid. The maps are filled before the join call so
     * that callbacks arriving for this uid can already resolve its player id.
     */
    private void joinChannelWithToken(String params) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject jsonParams = new JSONObject(params);
            String token = null;
            if (jsonParams.has("token")) {
                token = jsonParams.getString("token");
            }
            String channel = jsonParams.getString("voice_channel");
            String extData = "";
            if (jsonParams.has("extData")) {
                extData = jsonParams.getString("extData");
            }
            String uid = "";
            if (jsonParams.has("uid")) {
                uid = jsonParams.getString("uid");
            }
            // If voice_user_id is absent, 0 is passed to the engine and nothing is mapped. If it
            // is present but uid is absent, the uid is mapped to "" in both directions.
            int uidInt = 0;
            if (jsonParams.has("voice_user_id")) {
                uidInt = jsonParams.getInt("voice_user_id");
                if (uid != null) {
                    uidToPlayerId.put(uidInt, uid);
                    playerToUid.put(uid, uidInt);
                }
            }
            LogUtil.i(tag, "token: " + (token != null ? "***" : null) + " ,channel: " + channel + " ,extData: " + extData + " ,uidInt: " + uidInt);
            // The empty third argument is the engine's optional info string.
            int retCode = mRtcEngine.joinChannel(token, channel, "", uidInt);
            if (retCode < 0) {
                JSONObject jsonEventParams = new JSONObject();
                jsonEventParams.put("code", retCode);
                jsonEventParams.put("message", getErrorMsg(- retCode));
                mDelegate.onEvent(vendor_name, EVT_JOIN_CHANNEL_FAIL, jsonEventParams.toString(), null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins an extra connection identified by the channel plus the local voice uid, with its own
     * ChannelMediaOptions. The same pair must be sent later to muteLocalEx, muteRemoteEx,
     * muteRemoteAllEx and leaveChannelEx to reach this connection.
     */
    private void joinChannelEx(String jsonString) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject jsonParams = new JSONObject(jsonString);
            String token = null;
            if (jsonParams.has("token")) {
                token = jsonParams.getString("token");
            }
            String channel = jsonParams.getString("voice_channel");
            String uid = "";
            if (jsonParams.has("uid")) {
                uid = jsonParams.getString("uid");
            }

            int uidInt = 0;
            if (jsonParams.has("voice_user_id")) {
                uidInt = jsonParams.getInt("voice_user_id");
                if (uid != null) {
                    uidToPlayerId.put(uidInt, uid);
                    playerToUid.put(uid, uidInt);
                }
            }
            JSONObject optionsJson = null;
            if (jsonParams.has("options")) {
                optionsJson = jsonParams.getJSONObject("options");
            }

            // Each option is set only when its key is present; any key left out keeps the
            // ChannelMediaOptions default, and an options object that is absent leaves every
            // default in place.
            ChannelMediaOptions options = new ChannelMediaOptions();
            if (optionsJson != null) {
                if (optionsJson.has("publishMicrophoneTrack")) {
                    options.publishMicrophoneTrack = optionsJson.getBoolean("publishMicrophoneTrack");
                }
                if (optionsJson.has("autoSubscribeAudio")) {
                    options.autoSubscribeAudio = optionsJson.getBoolean("autoSubscribeAudio");
                }
                if (optionsJson.has("enableAudioRecordingOrPlayout")) {
                    options.enableAudioRecordingOrPlayout = optionsJson.getBoolean("enableAudioRecordingOrPlayout");
                }
                if (optionsJson.has("channelProfile")) {
                    options.channelProfile = optionsJson.getInt("channelProfile");
                }
                if (optionsJson.has("clientRoleType")) {
                    options.clientRoleType = optionsJson.getInt("clientRoleType");
                }
                LogUtil.i(tag, "joinChannelEx - options: " + optionsJson.toString());
            }
            RtcConnection connection = new RtcConnection(channel, uidInt);
            LogUtil.i(tag, "joinChannelEx - token: " + (token != null ? "***" : null) + ", connection: [channelId=" + connection.channelId + ", localUid=" + connection.localUid +"]");
            // Passing mRtcEventHandler sends this connection's callbacks into the same EVT_ stream
            // as the main channel.
            int retCode = mRtcEngine.joinChannelEx(token, connection, options, mRtcEventHandler);
            if (retCode < 0) {
                JSONObject jsonEventParams = new JSONObject();
                jsonEventParams.put("code", retCode);
                jsonEventParams.put("message", getErrorMsg(- retCode));
                mDelegate.onEvent(vendor_name, EVT_JOIN_CHANNEL_FAIL, jsonEventParams.toString(), null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Leaves the main channel, with LeaveChannelOptions only when an options object is given, each
     * flag set only if its key is present. pendingExLeaves is not touched, so the resulting
     * onLeaveChannel clears uidToPlayerId unless an extra-connection leave is still counted.
     */
    private void leaveChannel(String params) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            int retCode = 0;
            if (jsonObject.has("options")) {
                JSONObject optionsJson = jsonObject.getJSONObject("options");
                LeaveChannelOptions options = new LeaveChannelOptions();
                if (optionsJson.has("stopAudioMixing")) {
                    options.stopAudioMixing = optionsJson.getBoolean("stopAudioMixing");
                }
                if (optionsJson.has("stopAllEffect")) {
                    options.stopAllEffect = optionsJson.getBoolean("stopAllEffect");
                }
                if (optionsJson.has("stopMicrophoneRecording")) {
                    options.stopMicrophoneRecording = optionsJson.getBoolean("stopMicrophoneRecording");
                }
                retCode = mRtcEngine.leaveChannel(options);
            } else {
                retCode = mRtcEngine.leaveChannel();
            }

            // Any non-zero return is treated as failure here, while the join methods only treat
            // negatives as failure.
            if (retCode == 0) {
                LogUtil.i(tag, "leave channel api call succ");
            } else {
                JSONObject jsonEventParams = new JSONObject();
                jsonEventParams.put("code", retCode);
                jsonEventParams.put("message", getErrorMsg(- retCode));
                mDelegate.onEvent(vendor_name, "EVT_LEAVE_CHANNEL_FAIL", jsonEventParams.toString(), null);
                LogUtil.e(tag, "leave channel api call fail, retCode=" + retCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves one extra connection, identified by the same channel and local voice uid used in
     * joinChannelEx; both keys are required, or the exception is caught and logged.
     */
    private void leaveChannelEx(String params) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            String channelId = jsonObject.getString("voice_channel");
            int voiceUserId = jsonObject.getInt("voice_user_id");
            RtcConnection connection = new RtcConnection(channelId, voiceUserId);
            LogUtil.i(tag, "leaveChannelEx - connection: [channelId=" + connection.channelId + ", localUid=" + connection.localUid +"]");
            int retCode = 0;
            if (jsonObject.has("options")) {
                JSONObject optionsJson = jsonObject.getJSONObject("options");
                LeaveChannelOptions options = new LeaveChannelOptions();
                if (optionsJson.has("stopAudioMixing")) {
                    options.stopAudioMixing = optionsJson.getBoolean("stopAudioMixing");
                }
                if (optionsJson.has("stopAllEffect")) {
                    options.stopAllEffect = optionsJson.getBoolean("stopAllEffect");
                }
                if (optionsJson.has("stopMicrophoneRecording")) {
                    options.stopMicrophoneRecording = optionsJson.getBoolean("stopMicrophoneRecording");
                }
                retCode = mRtcEngine.leaveChannelEx(connection, options);
            } else {
                retCode = mRtcEngine.leaveChannelEx(connection);
            }
            // The counter is raised only when the call succeeds, so a failed leave does not make a
            // later onLeaveChannel skip its clear. For example, after two successful calls the
            // next two onLeaveChannel callbacks count down to 0 without clearing, and the third
            // clears.
            if (retCode == 0) {
                pendingExLeaves.incrementAndGet();
                LogUtil.i(tag, "leave channel ex api call succ");
            } else {
                JSONObject jsonEventParams = new JSONObject();
                jsonEventParams.put("code", retCode);
                jsonEventParams.put("message", getErrorMsg(- retCode));
                mDelegate.onEvent(vendor_name, "EVT_LEAVE_CHANNEL_FAIL", jsonEventParams.toString(), null);
                LogUtil.e(tag, "leave channel ex api call fail, retCode=" + retCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(tag, "leave channel ex has exception: " + e.getMessage());
        }
    }

    /**
     * Without a "mute" key this does nothing; the engine's return value is not checked.
     */
    private void muteLocal(String params) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            if (jsonObject.has("mute")) {
                boolean mute = jsonObject.getBoolean("mute");
                mRtcEngine.muteLocalAudioStream(mute);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Channel and voice_user_id are read before mute is checked, so leaving either out ends in the
     * caught exception even when mute is present.
     */
    private void muteLocalEx(String params) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            String channelId = jsonObject.getString("voice_channel");
            int voiceUserId = jsonObject.getInt("voice_user_id");
            RtcConnection connection = new RtcConnection(channelId, voiceUserId);
            if (jsonObject.has("mute")) {
                boolean mute = jsonObject.getBoolean("mute");
                mRtcEngine.muteLocalAudioStreamEx(mute, connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mutes one remote user on the main channel, naming them either by voice uid or by player id.
     */
    private void muteRemote(String params) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            // Both "mute" and "uid" must be present, even when voice_user_id is supplied and uid
            // is then not read.
            if (jsonObject.has("mute") && jsonObject.has("uid")) {
                boolean mute = jsonObject.getBoolean("mute");
                // A given voice uid wins over the player id lookup. For example,
                // {"mute":true,"uid":"p1"} with playerToUid {"p1":42} mutes uid 42, and an unknown
                // player id only logs.
                if (jsonObject.has("voice_user_id")) {
                    int voiceUserId = jsonObject.getInt("voice_user_id");
                    mRtcEngine.muteRemoteAudioStream(voiceUserId, mute);
                } else {
                    String playerId = jsonObject.getString("uid");
                    if (playerToUid.containsKey(playerId)) {
                        mRtcEngine.muteRemoteAudioStream(playerToUid.get(playerId), mute);
                    } else {
                        LogUtil.i(tag, "mute remote fail, playerToUid not contain the playerId");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * target_voice_user_id is the remote user to mute; voice_user_id is the local uid that, with
     * the channel, names the connection.
     */
    private void muteRemoteEx(String params) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            // All three ids are read before mute is checked; leaving any of them out goes to the
            // catch, which logs the message.
            int voiceUserId = jsonObject.getInt("target_voice_user_id");
            String channelId = jsonObject.getString("voice_channel");
            int localVoiceUserId = jsonObject.getInt("voice_user_id");
            RtcConnection connection = new RtcConnection(channelId, localVoiceUserId);
            if (jsonObject.has("mute")) {
                boolean mute = jsonObject.getBoolean("mute");
                mRtcEngine.muteRemoteAudioStreamEx(voiceUserId, mute, connection);
            }
        } catch (Exception e) {
            LogUtil.e(tag, "mute remote ex exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Mutes or unmutes every remote user on the main channel in one call.
     */
    private void muteRemoteAll(String params) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            if (jsonObject.has("mute")) {
                // optBoolean gives false for a value it cannot read as a boolean, so a malformed
                // mute value unmutes instead of throwing.
                boolean mute = jsonObject.optBoolean("mute");
                mRtcEngine.muteAllRemoteAudioStreams(mute);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-connection form of muteRemoteAll; the connection is built from voice_channel and
     * voice_user_id as in joinChannelEx.
     */
    private void muteRemoteAllEx(String params) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            String channelId = jsonObject.getString("voice_channel");
            int localVoiceUserId = jsonObject.getInt("voice_user_id");
            RtcConnection connection = new RtcConnection(channelId, localVoiceUserId);
            if (jsonObject.has("mute")) {
                boolean mute = jsonObject.optBoolean("mute");
                mRtcEngine.muteAllRemoteAudioStreamsEx(mute, connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Enables periodic speaker volume reports (EVT_AUDIO_VOLUME_INDICATION). */
    private void enableAudioVolumeIndication(String params) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            // Defaults are a 1000 ms interval and a smooth of 3 when the keys are absent; the
            // third argument is always true.
            int interval = 1000;
            if (jsonObject.has("interval")) {
                interval = jsonObject.getInt("interval");
            }
            int smooth = 3;
            if (jsonObject.has("smooth")) {
                smooth = jsonObject.getInt("smooth");
            }
            mRtcEngine.enableAudioVolumeIndication(interval, smooth, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * getErrorMsg
     *
     * @param err
     * @return errorString
     */
    private String getErrorMsg(int err) {
        // Returns "" while the engine is null. Callers pass a positive code, negating the engine's
        // negative return codes first.
        if (isEngineNotInit()) {
            return "";
        }
        return RtcEngine.getErrorDescription(err);
    }

    /**
     * The volume is required and goes to the engine unchanged; no range is enforced here.
     */
    private void adjustRecordVolume(String params) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            int volume = jsonObject.getInt("volume");
            mRtcEngine.adjustRecordingSignalVolume(volume);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as adjustRecordVolume, applied to playback volume.
     */
    private void adjustPlayingVolume(String params) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            int volume = jsonObject.getInt("volume");
            mRtcEngine.adjustPlaybackSignalVolume(volume);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The engine parameters travel as a string nested inside the payload, as in
     * {"params":"{...}"}, and that inner string is forwarded as is.
     */
    private void setParameters(String params) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            String json = jsonObject.getString("params");
            mRtcEngine.setParameters(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or unreadable default_to_speaker counts as true.
     */
    private void setDefaultAudioRoutetoSpeakerphone(String params) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            boolean isOn = jsonObject.optBoolean("default_to_speaker", true);
            mRtcEngine.setDefaultAudioRoutetoSpeakerphone(isOn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the scenario too, so this call without a "scenario" key resets the scenario to 0. The
     * profile is applied before the scenario; the defaults are 3 and 0.
     */
    private void setAudioProfile(String params) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            int profile = jsonObject.optInt("profile", 3);
            int scenario = jsonObject.optInt("scenario", 0);
            mRtcEngine.setAudioProfile(profile);
            mRtcEngine.setAudioScenario(scenario);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The scenario defaults to 0 when the key is absent.
     */
    private void setAudioScenario(String params) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            int scenario = jsonObject.optInt("scenario", 0);
            mRtcEngine.setAudioScenario(scenario);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing "enable" turns local audio on.
     */
    private void enableLocalAudio(String params) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            boolean isOn = jsonObject.optBoolean("enable", true);
            mRtcEngine.enableLocalAudio(isOn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the audio profile, the channel profile has no default; a missing "profile" ends in
     * the caught exception.
     */
    private void setChannelProfile(String params) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            int profile = jsonObject.getInt("profile");
            mRtcEngine.setChannelProfile(profile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The role is required and is passed to the engine as a raw number.
     */
    private void setClientRole(String params) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            int role = jsonObject.getInt("role");
            mRtcEngine.setClientRole(role);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing "enable" turns the speakerphone on.
     */
    private void setEnableSpeakerphone(String params) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            boolean isOn = jsonObject.optBoolean("enable", true);
            mRtcEngine.setEnableSpeakerphone(isOn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the before-mixing playback frame format, with defaults of 16000 Hz and one channel,
     * then registers the stored observer.
     */
    private void registerAudioFrameObserver(String params) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            int sampleRate = jsonObject.optInt("sample_rate", 16000);
            int channels = jsonObject.optInt("channels", 1);
            int ret = mRtcEngine.setPlaybackAudioFrameBeforeMixingParameters(sampleRate, channels);
            LogUtil.i(tag, "setPlaybackAudioFrameBeforeMixingParameters 11: sampleRate=" + sampleRate + ", channels=" + channels + ", ret:" + ret);
        } catch (Exception e) {
            LogUtil.e(tag, "set before mixing params error: " + e.getMessage());
        }
        // Runs outside the try block above, so the observer is registered even when the payload
        // could not be parsed and no frame parameters were set by this call.
        int ret = mRtcEngine.registerAudioFrameObserver(mAudioFrameObserver);
        LogUtil.i(tag, "registerAudioFrameObserver ret=" + ret);
    }

    /**
     * Detaches the observer by registering null; the stored mAudioFrameObserver is kept for a
     * later registration.
     */
    private void unregisterAudioFrameObserver() {
        if (isEngineNotInit()) {
            return;
        }
        mRtcEngine.registerAudioFrameObserver(null);
        LogUtil.i(tag, "unregisterAudioFrameObserver done");
    }
    /**
     * Merges into the table for the channel instead of replacing it, so uids missing from the new
     * map keep their old player ids. A null map is skipped; the channel id is "" when the caller
     * omits channel_id.
     */
    private void updatePlayerIdMap(String channelId, JSONObject map) {
        if (map == null) {
            LogUtil.w(tag, "updatePlayerIdMap skip, params is null");
            return;
        }
        synchronized (sChannelVoiceUidToPlayerMap) {
            long currentTime = System.currentTimeMillis();
            // The table for a channel is created on first use and reused after that.
            SparseArray<String> channelUidToPlayer = sChannelVoiceUidToPlayerMap.get(channelId);
            if (channelUidToPlayer == null) {
                channelUidToPlayer = new SparseArray<>();
                sChannelVoiceUidToPlayerMap.put(channelId, channelUidToPlayer);
            }
            // keys are player ids, values are voice user ids
            Iterator<String> keys = map.keys();
            while(keys.hasNext()) {
                String k = keys.next();
                // optInt reads a number or numeric string and gives 0 for anything else. For
                // example, {"p1":42,"p2":"x"} stores 42→"p1" and 0→"p2".
                channelUidToPlayer.put(map.optInt(k), k);
            }
            LogUtil.d(tag, "updatePlayerIdMap after:" + map + ", cost:" + (System.currentTimeMillis() - currentTime));
        }
    }
    /**
     * Dispatches on the call type string. Any type without a branch, CAST_SET_LISTENER included,
     * falls through and does nothing, as do the two listener types that have an empty branch.
     */
    @Override
    public void jsonCast(String callType, String json, byte[] buffer) {
        LogUtil.i(tag, "jsoncast calltype: " + callType + ",json: " + json);
        // Needs a live Activity as the engine context; if getActivity returns null, no engine is
        // built and nothing is reported.
        if (TextUtils.equals(callType, CAST_INIT_ENGINE)) {
            Activity activity = getActivity();
            if (activity != null) {
                initializeAgoraEngine(activity);
            }
        } else if (TextUtils.equals(callType, CAST_JOIN_CHANNEL)) {
            joinChannel(json);
        } else if (TextUtils.equals(callType, CAST_LEAVE_CHANNEL)) {
            leaveChannel(json);
        } else if (TextUtils.equals(callType, CAST_LEAVE_CHANNEL_EX)) {
            leaveChannelEx(json);
        } else if (TextUtils.equals(callType, CAST_ADD_LISTENER) || TextUtils.equals(callType, CAST_REMOVE_LISTENER)) {
            // nothing to do
        } else if (TextUtils.equals(callType, CAST_ENABLE_AUDIO_VOLUME_INDICATION)) {
            enableAudioVolumeIndication(json);
        } else if (TextUtils.equals(callType, CAST_MUTE_LOCAL)) {
            muteLocal(json);
        } else if (TextUtils.equals(callType, CAST_MUTE_LOCAL_EX)) {
            muteLocalEx(json);
        } else if (TextUtils.equals(callType, CAST_MUTE_REMOTE)) {
            muteRemote(json);
        } else if (TextUtils.equals(callType, CAST_MUTE_REMOTE_EX)) {
            muteRemoteEx(json);
        } else if (TextUtils.equals(callType, CAST_MUTE_REMOTE_ALL)) {
            muteRemoteAll(json);
        } else if (TextUtils.equals(callType, CAST_MUTE_REMOTE_ALL_EX)) {
            muteRemoteAllEx(json);
        } else if (TextUtils.equals(callType, CAST_ADJUST_PLAYING_VOLUME)) {
            adjustPlayingVolume(json);
        } else if (TextUtils.equals(callType, CAST_ADJUST_RECORD_VOLUME)) {
            adjustRecordVolume(json);
        } else if (TextUtils.equals(callType, CAST_SET_PARAMETERS)) {
            setParameters(json);
        } else if (TextUtils.equals(callType, CAST_SET_DEFAULT_AUDIO_ROUTE_TO_SPEAKER)) {
            setDefaultAudioRoutetoSpeakerphone(json);
        } else if (TextUtils.equals(callType,CAST_SET_AUDIO_PROFILE)) {
            setAudioProfile(json);
        } else if (TextUtils.equals(callType, CAST_SET_AUDIO_SCENARIO)) {
            setAudioScenario(json);
        } else if (TextUtils.equals(callType, CAST_ENABLE_LOCAL_AUDIO)) {
            enableLocalAudio(json);
        } else if (TextUtils.equals(callType, CAST_SET_CHANNEL_PROFILE)) {
            setChannelProfile(json);
        } else if (TextUtils.equals(callType, CAST_SET_CLIENT_ROLE)) {
            setClientRole(json);
        } else if (TextUtils.equals(callType, CAST_JOIN_CHANNEL_WITH_TOKEN)) {
            joinChannelWithToken(json);
        } else if (TextUtils.equals(callType, CAST_JOIN_CHANNEL_EX)) {
            joinChannelEx(json);
        } else if (TextUtils.equals(callType, CAST_SET_ENABLE_SPEAKER)) {
            setEnableSpeakerphone(json);
        } else if (TextUtils.equals(callType, CAST_REGISTER_AUDIO_FRAME_OBSERVER)) {
            registerAudioFrameObserver(json);
        } else if (TextUtils.equals(callType, CAST_UNREGISTER_AUDIO_FRAME_OBSERVER)) {
            unregisterAudioFrameObserver();
        } else if (TextUtils.equals(callType, CAST_UPDATE_PLAYER_ID_MAP)) {
            // The channel and the map come from the same payload, as
            // {"channel_id":...,"map":{player id: voice uid}}.
            JSONObject jsonObj = JsonUtil.toJSONObject(json);
            updatePlayerIdMap(jsonObj.optString("channel_id"), jsonObj.optJSONObject("map"));
        }
    }

    /**
     * Handles one query, whether a named call type is supported in its newer form, and returns
     * null for any other call type.
     */
    @Override
    public String jsonSyncCall(String callType, String json, byte[] buffer) {
        LogUtil.i(tag, "jsonSyncCall: " + callType + " ,json: " + json);
        switch (callType) {
            case SYNC_IS_COMPAT_NEW_API:
                JSONObject result = new JSONObject();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String name = jsonObject.getString("name");
                    // Only CAST_JOIN_CHANNEL_WITH_TOKEN gives {"value":true}; any other name, such
                    // as CAST_JOIN_CHANNEL, gives {"value":false}.
                    if (CAST_JOIN_CHANNEL_WITH_TOKEN.equals(name)) {
                        result.put("value", true);
                    } else {
                        result.put("value", false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If the payload cannot be parsed or lacks "name", the exception is caught before
                // any put, so "{}" is returned.
                return result.toString();
            default:
                return null;
        }
    }

    @Override
    public String getSDKName() {
        return vendor_name;
    }

    /**
     * A fixed string, not read from the engine; the engine's own version is only logged when the
     * engine is created.
     */
    @Override
    public String getSDKVersionName() {
        return "4.5.3";
    }

}
