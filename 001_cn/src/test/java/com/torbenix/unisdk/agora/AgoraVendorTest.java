/*
 * Drives the AGORA vendor through SDKProxy the way a game would. Every call is a JSON cast, and
 * the main-looper work it posts is run to the end before checking. Results are read either from
 * the delegate events that setUp records or from the engine the vendor holds, reached by
 * reflection. The engine's config and settings map record what the vendor asked of it, so the
 * tests compare those against the cast values. Each test must cast CAST_INIT_ENGINE before
 * anything that needs the engine, since the proxy init alone creates none.
 */
package com.torbenix.unisdk.agora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.torbenix.unisdk.SDKProxy;
import com.torbenix.unisdk.agora.export.AgoraExport;
import com.torbenix.unisdk.agora.export.PcmSharedBuffer;

import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngineEx;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AgoraVendorTest {
    /**
     * The vendor key of every proxy call here, and the key engine() looks up in SDKProxy's vendor
     * map.
     */
    private static final String AGORA = "AGORA";
    private final SDKProxy proxy = SDKProxy.getInstance();
    /**
     * Each delegate event as {event name, json}, in arrival order; last() searches it from the
     * end.
     */
    private final List<String[]> events = new ArrayList<>();
    private Activity activity;
    /**
     * Set by the init-success callback passed in setUp; the first test expects it to be true.
     */
    private boolean initSuccess;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The appId and logLevel given here reach the engine only later, on CAST_INIT_ENGINE:
        // "warn" shows up there as log level 2.
        proxy.init(activity, AGORA, json("{\"appId\":\"app-a\",\"logLevel\":\"warn\"}"),
                () -> initSuccess = true, (vendor, event, json, data) -> events.add(new String[]{event, json}));
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Idling the main looper after the cast runs whatever the cast posted there, so events and
     * engine calls exist before the next assertion reads them.
     */
    private void cast(String callType, String json) {
        proxy.jsonCast(AGORA, callType, json, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads SDKProxy's mVendors map for the AGORA entry, then that vendor's mRtcEngine field. The
     * result is null until CAST_INIT_ENGINE has run, and renaming either field breaks every test
     * in this class.
     */
    private RtcEngineEx engine() throws Exception {
        Field vendors = SDKProxy.class.getDeclaredField("mVendors");
        vendors.setAccessible(true);
        Object vendor = ((Map<?, ?>) vendors.get(proxy)).get(AGORA);
        Field engine = VendorSDK.class.getDeclaredField("mRtcEngine");
        engine.setAccessible(true);
        return (RtcEngineEx) engine.get(vendor);
    }

    /**
     * Scans from the newest event back, so after several joins it returns the latest
     * EVT_JOIN_CHANNEL_SUCC. It throws when the event never came.
     */
    private JSONObject last(String event) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i)[0].equals(event)) {
                return json(events.get(i)[1]);
            }
        }
        throw new AssertionError("no " + event);
    }

    @Test
    public void engineIsCreatedOnlyByTheInitCast() throws Exception {
        assertTrue(initSuccess);
        // A join cast before the engine exists creates no engine and sends no event at all.
        cast("CAST_JOIN_CHANNEL", "{\"voice_channel\":\"c0\",\"uid\":\"p0\"}");
        assertNull(engine());
        assertTrue(events.isEmpty());

        cast("CAST_INIT_ENGINE", "{}");
        RtcEngineEx engine = engine();
        assertEquals("app-a", engine.config.mAppId);
        assertEquals(2, engine.config.mLogConfig.level);
        assertSame(activity, engine.config.mContext);
        // A second init cast keeps the engine already built; assertSame proves no new one replaced
        // it.
        cast("CAST_INIT_ENGINE", "{}");
        assertSame(engine, engine());
    }

    @Test
    public void joinsAndLeavesBecomeDelegateEvents() throws Exception {
        cast("CAST_INIT_ENGINE", "{}");
        cast("CAST_JOIN_CHANNEL", "{\"voice_channel\":\"c1\",\"uid\":\"p1\",\"token\":\"t\"}");
        JSONObject joined = last("EVT_JOIN_CHANNEL_SUCC");
        assertEquals("p1", joined.getString("uid"));
        assertEquals("c1", joined.getString("channel"));

        // voice_user_id 2002 is tied to player p2 here; the later onUserJoined(2002, 5) is turned
        // back into uid p2 through this mapping.
        cast("CAST_JOIN_CHANNEL_WITH_TOKEN", "{\"voice_channel\":\"c2\",\"uid\":\"p2\",\"voice_user_id\":2002}");
        assertEquals("p2", last("EVT_JOIN_CHANNEL_SUCC").getString("uid"));
        assertEquals(2002, last("EVT_JOIN_CHANNEL_SUCC").getInt("voice_user_id"));

        cast("CAST_JOIN_CHANNEL_EX", "{\"voice_channel\":\"c3\",\"uid\":\"p3\",\"voice_user_id\":3003,"
                + "\"options\":{\"publishMicrophoneTrack\":false,\"clientRoleType\":2}}");
        assertEquals("c3", last("EVT_JOIN_CHANNEL_SUCC").getString("channel"));
        assertEquals("p3", last("EVT_JOIN_CHANNEL_SUCC").getString("uid"));

        // An empty voice_channel fails with code -2 and the message "invalid argument".
        cast("CAST_JOIN_CHANNEL", "{\"voice_channel\":\"\",\"uid\":\"p4\"}");
        JSONObject failed = last("EVT_JOIN_CHANNEL_FAIL");
        assertEquals(-2, failed.getInt("code"));
        assertEquals("invalid argument", failed.getString("message"));

        // From here three events come: leave of the extra connection, the user-joined callback and
        // the main leave. That makes before + 3, with the two leave events at positions before and
        // before + 2.
        int before = events.size();
        cast("CAST_LEAVE_CHANNEL_EX", "{\"voice_channel\":\"c3\",\"voice_user_id\":3003}");
        // Leaving the extra connection keeps the players of the main channel.
        engine().config.mEventHandler.onUserJoined(2002, 5);
        assertEquals("p2", last("EVT_USER_JOINED").getString("uid"));
        cast("CAST_LEAVE_CHANNEL", "{\"options\":{\"stopAllEffect\":false}}");
        assertEquals(before + 3, events.size());
        assertEquals("EVT_LEAVE_CHANNEL_SUCC", events.get(before)[0]);
        assertEquals("EVT_LEAVE_CHANNEL_SUCC", events.get(before + 2)[0]);
    }

    @Test
    public void controlsReachTheEngineWithTheirValues() throws Exception {
        cast("CAST_INIT_ENGINE", "{}");
        cast("CAST_JOIN_CHANNEL_WITH_TOKEN", "{\"voice_channel\":\"c5\",\"uid\":\"p5\",\"voice_user_id\":5005}");
        cast("CAST_MUTE_LOCAL", "{\"mute\":true}");
        // uid p5 resolves to voice user 5005 from the join above. The next cast gives
        // voice_user_id 77 explicitly, which is used instead. The cast for the unknown player
        // "nobody" is not checked.
        cast("CAST_MUTE_REMOTE", "{\"mute\":true,\"uid\":\"p5\"}");
        cast("CAST_MUTE_REMOTE", "{\"mute\":false,\"uid\":\"p5\",\"voice_user_id\":77}");
        cast("CAST_MUTE_REMOTE", "{\"mute\":true,\"uid\":\"nobody\"}");
        // A mute value that is not a boolean, such as "maybe", ends up as false in the engine.
        cast("CAST_MUTE_REMOTE_ALL", "{\"mute\":\"maybe\"}");
        cast("CAST_MUTE_LOCAL_EX", "{\"voice_channel\":\"c6\",\"voice_user_id\":6,\"mute\":true}");
        cast("CAST_MUTE_REMOTE_EX", "{\"voice_channel\":\"c6\",\"voice_user_id\":6,\"target_voice_user_id\":8,\"mute\":true}");
        cast("CAST_MUTE_REMOTE_ALL_EX", "{\"voice_channel\":\"c6\",\"voice_user_id\":6,\"mute\":true}");
        cast("CAST_ADJUST_PLAYING_VOLUME", "{\"volume\":80}");
        cast("CAST_ADJUST_RECORD_VOLUME", "{\"volume\":120}");
        cast("CAST_SET_AUDIO_SCENARIO", "{\"scenario\":3}");
        cast("CAST_SET_AUDIO_PROFILE", "{\"profile\":5}");
        cast("CAST_SET_CLIENT_ROLE", "{\"role\":2}");
        cast("CAST_SET_CHANNEL_PROFILE", "{\"profile\":1}");
        // With no key given, the speakerphone setting still ends up true.
        cast("CAST_SET_ENABLE_SPEAKER", "{}");
        cast("CAST_SET_DEFAULT_AUDIO_ROUTE_TO_SPEAKER", "{\"default_to_speaker\":false}");
        cast("CAST_ENABLE_LOCAL_AUDIO", "{\"enable\":false}");
        cast("CAST_SET_PARAMETERS", "{\"params\":\"{\\\"che.audio.x\\\":1}\"}");
        // Only the interval is sent; the engine records 200/3/true, so the other two arguments
        // come from the vendor.
        cast("CAST_ENABLE_AUDIO_VOLUME_INDICATION", "{\"interval\":200}");

        // Keys are the engine method names, extended by target and connection for per-user and Ex
        // calls. For example, muteRemoteAudioStreamEx:8@c6/6 is target 8 on channel c6 as user 6.
        Map<String, Object> settings = engine().settings;
        assertEquals(true, settings.get("muteLocalAudioStream"));
        assertEquals(true, settings.get("muteRemoteAudioStream:5005"));
        assertEquals(false, settings.get("muteRemoteAudioStream:77"));
        assertEquals(false, settings.get("muteAllRemoteAudioStreams"));
        assertEquals(true, settings.get("muteLocalAudioStreamEx:c6/6"));
        assertEquals(true, settings.get("muteRemoteAudioStreamEx:8@c6/6"));
        assertEquals(true, settings.get("muteAllRemoteAudioStreamsEx:c6/6"));
        assertEquals(80, settings.get("adjustPlaybackSignalVolume"));
        assertEquals(120, settings.get("adjustRecordingSignalVolume"));
        assertEquals(5, settings.get("setAudioProfile"));
        // A profile without a scenario sets the scenario back to 0.
        assertEquals(0, settings.get("setAudioScenario"));
        assertEquals(2, settings.get("setClientRole"));
        assertEquals(1, settings.get("setChannelProfile"));
        assertEquals(true, settings.get("setEnableSpeakerphone"));
        assertEquals(false, settings.get("setDefaultAudioRoutetoSpeakerphone"));
        assertEquals(false, settings.get("enableLocalAudio"));
        assertEquals("{\"che.audio.x\":1}", settings.get("setParameters"));
        assertEquals("200/3/true", settings.get("enableAudioVolumeIndication"));
    }

    @Test
    public void engineCallbacksBecomeDelegateEvents() throws Exception {
        cast("CAST_INIT_ENGINE", "{}");
        cast("CAST_JOIN_CHANNEL_WITH_TOKEN", "{\"voice_channel\":\"c7\",\"uid\":\"p7\",\"voice_user_id\":7007}");
        // The handler the engine was built with; calling it directly plays the engine's side of
        // each callback.
        IRtcEngineEventHandler handler = engine().config.mEventHandler;

        handler.onUserJoined(7007, 12);
        assertEquals("p7", last("EVT_USER_JOINED").getString("uid"));
        assertEquals(12, last("EVT_USER_JOINED").getInt("elapsed"));
        // Voice user 9999 was never tied to a player, so its uid comes out empty.
        handler.onUserOffline(9999, 1);
        assertEquals("", last("EVT_USER_OFFLINE").getString("uid"));
        handler.onUserMuteAudio(7007, true);
        assertTrue(last("EVT_USER_MUTED").getBoolean("muted"));

        IRtcEngineEventHandler.AudioVolumeInfo local = new IRtcEngineEventHandler.AudioVolumeInfo();
        IRtcEngineEventHandler.AudioVolumeInfo remote = new IRtcEngineEventHandler.AudioVolumeInfo();
        remote.uid = 7007;
        remote.volume = 90;
        // The local speaker with uid 0 keeps "0" as its uid, while 7007 maps to p7. total_volume
        // is passed through as 100.
        handler.onAudioVolumeIndication(new IRtcEngineEventHandler.AudioVolumeInfo[]{local, remote}, 100);
        JSONObject volume = last("EVT_AUDIO_VOLUME_INDICATION");
        assertEquals("0", volume.getJSONArray("speakers").getJSONObject(0).getString("uid"));
        assertEquals("p7", volume.getJSONArray("speakers").getJSONObject(1).getString("uid"));
        assertEquals(100, volume.getInt("total_volume"));

        // Engine error 2 carries the same "invalid argument" message as the join that failed with
        // -2.
        handler.onError(2);
        assertEquals("invalid argument", last("EVT_ERROR").getString("message"));
        handler.onConnectionStateChanged(3, 1);
        assertEquals(3, last("EVT_CONNECTION_STATE_CHANGED").getInt("state"));

        // Leaving forgets the uids: later events carry no player id.
        handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
        handler.onUserJoined(7007, 1);
        assertEquals("", last("EVT_USER_JOINED").getString("uid"));
    }

    @Test
    public void syncCallAndPlayerMapAnswerByTheirRules() throws Exception {
        // SYNC_IS_COMPAT_NEW_API answers true for CAST_JOIN_CHANNEL_WITH_TOKEN and false for
        // CAST_JOIN_CHANNEL. With no name it answers {}, and an unknown sync type returns null.
        assertEquals("{\"value\":true}", proxy.jsonSyncCall(AGORA, "SYNC_IS_COMPAT_NEW_API",
                "{\"name\":\"CAST_JOIN_CHANNEL_WITH_TOKEN\"}", null));
        assertEquals("{\"value\":false}", proxy.jsonSyncCall(AGORA, "SYNC_IS_COMPAT_NEW_API",
                "{\"name\":\"CAST_JOIN_CHANNEL\"}", null));
        assertEquals("{}", proxy.jsonSyncCall(AGORA, "SYNC_IS_COMPAT_NEW_API", "{}", null));
        assertNull(proxy.jsonSyncCall(AGORA, "SYNC_OTHER", "{}", null));

        // Two updates for one channel merge: p1 from the first survives the second, which adds p3.
        // A uid not in the map, or the right uid on another channel, gives "".
        cast("CAST_UPDATE_PLAYER_ID_MAP", "{\"channel_id\":\"room\",\"map\":{\"p1\":1001,\"p2\":1002}}");
        cast("CAST_UPDATE_PLAYER_ID_MAP", "{\"channel_id\":\"room\",\"map\":{\"p3\":1003}}");
        assertEquals("p1", AgoraExport.getPlayerIdByUid("room", 1001));
        assertEquals("p3", AgoraExport.getPlayerIdByUid("room", 1003));
        assertEquals("", AgoraExport.getPlayerIdByUid("room", 1004));
        assertEquals("", AgoraExport.getPlayerIdByUid("hall", 1001));
    }

    /**
     * 320 bytes all equal to value: 160 samples of 2 bytes, mono, matching the arguments of the
     * callbacks below. put leaves the position at 320.
     */
    private static ByteBuffer frame(byte value) {
        byte[] pcm = new byte[320];
        java.util.Arrays.fill(pcm, value);
        return ByteBuffer.allocateDirect(320).put(pcm);
    }

    @Test
    public void pcmFramesAreDumpedPerPlayer() throws Exception {
        cast("CAST_INIT_ENGINE", "{}");
        cast("CAST_UPDATE_PLAYER_ID_MAP", "{\"channel_id\":\"pcm\",\"map\":{\"p/9\":9009}}");
        // Dumping is switched on before any frame arrives and switched off only after the last
        // one.
        AgoraExport.setDumpEnabled(true);
        AgoraExport.registerAudioFrameObserver("{\"sample_rate\":16000}");
        // The sample_rate given to register reaches the engine as 16000 with one channel.
        assertEquals("16000/1", engine().settings.get("setPlaybackAudioFrameBeforeMixingParameters"));
        assertSame(AgoraExport.getInternalObserver(), engine().audioFrameObserver);

        // The first frame starts the dump, which then takes the frames that follow.
        assertTrue(engine().audioFrameObserver.onPlaybackAudioFrameBeforeMixing(
                "pcm", 9009, 0, 160, 2, 1, 16000, frame((byte) 1), 0, 0, 0, 0));
        // The sleeps give the dump time to take and write each frame before the next one and
        // before the files are read.
        Thread.sleep(200);
        for (byte b = 2; b <= 4; b++) {
            engine().audioFrameObserver.onPlaybackAudioFrameBeforeMixing(
                    "pcm", 9009, 0, 160, 2, 1, 16000, frame(b), 0, 0, 0, 0);
            Thread.sleep(50);
        }
        Thread.sleep(200);
        AgoraExport.setDumpEnabled(false);

        File[] dumps = new File(activity.getFilesDir(), "pcm_dump").listFiles();
        assertEquals(1, dumps.length);
        // The slash of player p/9 becomes an underscore in the file name.
        assertTrue(dumps[0].getName().startsWith("pcm_p_9_"));
        byte[] pcm = Files.readAllBytes(dumps[0].toPath());
        // 960 bytes are three frames of 320: the frames with values 2 to 4. So the first byte is 2
        // and the last is 4, and the starting frame of 1s is absent.
        assertEquals(960, pcm.length);
        assertEquals(2, pcm[0]);
        assertEquals(4, pcm[959]);

        AgoraExport.unregisterAudioFrameObserver();
        assertNull(engine().audioFrameObserver);
        // Unregistering removes the engine's observer and leaves no player in the shared PCM
        // buffer.
        assertArrayEquals(new String[0], PcmSharedBuffer.getActivePlayers());
    }
}
