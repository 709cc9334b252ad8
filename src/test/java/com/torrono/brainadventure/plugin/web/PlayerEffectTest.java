/*
 * Drives the web page's Player and Effect JavaScript interfaces under Robolectric, and reads each
 * answer as the javascript: URL the web view last loaded once the main looper has run. The player
 * test writes a WAV into the cache directory and registers its header length with
 * ShadowMediaPlayer. It then walks through play, pause, seek, volume and stop, then error sources,
 * then a video whose surface is destroyed and recreated. The effect test serves WAV and zip files
 * from a local HttpServer and downloads them into the effect pool. It plays them through a
 * SoundPool shadow that records stream calls, and checks the error code of each download or unpack
 * failure.
 */
package com.torrono.brainadventure.plugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torrono.brainadventure.plugin.MainActivity;
import com.torrono.lib.player.NativePlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The page's "Player" and "Effect" objects in the old overlay. */
@RunWith(RobolectricTestRunner.class)
public class PlayerEffectTest {
    MainActivity activity;
    WebView web;

    @Before
    public void start() {
        // m_webView is static and outlives each test, so it is set back to null before the
        // activity is built.
        NLDMXWebView.m_webView = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = OldWebViewTest.open(activity, new ArrayList<>());
    }

    /** A mono 8 kHz 8-bit WAV of the given length. */
    static byte[] wav(int ms) {
        // At 8 kHz and one byte per sample there are 8 data bytes per millisecond, so wav(3000)
        // has 24000 data bytes after the 44-byte header.
        int n = 8 * ms;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // The header fields, in order, are: RIFF size 36 + n, a 16-byte fmt chunk, format 1 (PCM),
        // 1 channel, 8000 Hz, 8000 bytes per second, block align 1, 8 bits, then the data chunk
        // size n. The samples stay zero as allocate left them.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        return b.array();
    }

    String page() {
        // Callbacks reach the page as posted loadUrl calls, so the main looper is drained before
        // the last URL is read. If no new callback came, the previous URL is returned again.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    void waitFor(Callable<Boolean> done) throws Exception {
        // Polls up to 200 times with 50 ms sleeps, about 10 s, idling the main looper each round
        // so work posted by background downloads can run. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void playerPlaysAWavTheTestMade() throws Exception {
        PlayerInteractor player = (PlayerInteractor) shadowOf(web).getJavascriptInterface("Player");
        File file = new File(activity.getCacheDir(), "tone.wav");
        Files.write(file.toPath(), wav(3000));
        String url = Uri.fromFile(file).toString();
        // the media engine's view of the file: its length from the WAV header (data bytes / byte rate)
        ByteBuffer head = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Reads the data size at offset 40 and the byte rate at offset 28: 24000 * 1000 / 8000 =
        // 3000 ms. The math is done in long so the product cannot overflow int. The second
        // MediaInfo argument is a zero preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo((int) (head.getInt(40) * 1000L / head.getInt(28)), 0));
        player.play("{\"playType\":\"audio\",\"url\":\"" + url + "\"}");
        assertEquals("javascript:PlayerCallback.onStart();", page());
        assertTrue(player.isPlaying());
        // The duration is reported in whole seconds, so 3000 ms gives 3.
        assertEquals(3, player.getDuration());
        assertEquals(0, player.getVideoWidth() + player.getVideoHeight());
        player.pause();
        assertFalse(player.isPlaying());
        player.resume();
        // seekTo and rewind take seconds: first 2, then 2 - 2 = 0. page() runs the posted seek
        // before the position is read.
        player.seekTo(2);
        page();
        assertEquals(2, player.getPosition());
        player.rewind(2);
        page();
        assertEquals(0, player.getPosition());
        // setVolume(0, 1) zeroes the left channel and setTrackVolume(1, 0) the right; both are
        // checked on the MediaPlayer inside the interactor's NativePlayer.
        player.setVolume(0, 1);
        MediaPlayer mp = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "mPlayer"), "mMediaPlayer");
        assertEquals(0f, shadowOf(mp).getLeftVolume(), 0);
        player.setTrackVolume(1, 0);
        assertEquals(0f, shadowOf(mp).getRightVolume(), 0);
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // With the music stream at its maximum, the system volume reads 100, a percentage of that
        // maximum.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        assertEquals(100f, player.getSystemVolume(), 0);
        // From 0 s, forward(1) reaches 1 s and forward(2) reaches the 3 s end, which fires the
        // completion callback.
        player.forward(1);
        page();
        player.forward(2);
        assertEquals("javascript:PlayerCallback.onCompletion();", page());
        player.stop();
        page();
        // After stop no media is loaded, so the duration reads -1.
        assertEquals(-1, player.getDuration());

        // a file that is not there: the device's player refuses it in setDataSource, and then in prepareAsync
        String gone = Uri.fromFile(new File(activity.getCacheDir(), "gone.wav")).toString();
        ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new IOException("ENOENT"));
        // EMULATE makes the shadow report a call made in the wrong state (here prepareAsync after
        // the failed setDataSource) through the error listener instead of throwing. The property
        // is cleared in finally so other tests keep the default.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        try {
            player.play("{\"playType\":\"audio\",\"url\":\"" + gone + "\"}");
        } finally {
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
        assertEquals("javascript:PlayerCallback.onError();", page());

        File broken = new File(activity.getCacheDir(), "broken.wav");
        Files.write(broken.toPath(), "not audio".getBytes());
        ShadowMediaPlayer.MediaInfo bad = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The error fires 10 ms into playback, so idling for 100 ms passes it and the page
        // receives onError.
        bad.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(broken).toString()), bad);
        player.play("{\"playType\":\"audio\",\"url\":\"" + Uri.fromFile(broken) + "\"}");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals("javascript:PlayerCallback.onError();", page());

        // Without a playType a SurfaceView is added to the frame layout at index 0, below the web
        // view.
        player.play("{\"url\":\"" + url + "\",\"width\":100,\"height\":60}");
        assertEquals(2, NLDMXWebView.m_frameLayout.getChildCount()); // the video's SurfaceView under the page
        player.play("{\"url\":\"" + url + "\",\"width\":100,\"height\":60,\"x\":128,\"position\":1}");
        android.view.View video = NLDMXWebView.m_frameLayout.getChildAt(0);
        // x is given in a 1280-wide layout and scaled to the screen: on a 1920-pixel-wide screen,
        // 128 * 1920 / 1280 = 192 pixels of left margin.
        assertEquals(128 * activity.getResources().getDisplayMetrics().widthPixels / 1280,
                ((android.widget.FrameLayout.LayoutParams) video.getLayoutParams()).leftMargin);
        // the surface goes while the video prepares (the app is briefly in the background) and comes back
        NativePlayer np = ReflectionHelpers.getField(player, "mPlayer");
        SurfaceHolder holder = ((SurfaceView) NLDMXWebView.m_frameLayout.getChildAt(0)).getHolder();
        // The surface is created, destroyed and created again while the video prepares, and the
        // page still ends on onStart.
        np.surfaceCreated(holder);
        np.surfaceDestroyed(holder);
        page();
        np.surfaceCreated(holder);
        assertEquals("javascript:PlayerCallback.onStart();", page());
        // it plays from 1 s; the user leaves at 2 s and comes back half a second later: it goes on, with no second start
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        np.surfaceDestroyed(holder);
        // Loading about:blank marks the page, so any later callback, such as a second onStart,
        // would replace it and fail the next assert.
        web.loadUrl("about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        np.surfaceCreated(holder);
        assertEquals("about:blank", page());
        // The position is still 2 after the 500 ms away.
        assertEquals(2, player.getPosition());
    }

    /** The sound pool's stream calls; every play answers stream 7. */
    @Implements(SoundPool.class)
    public static class StreamPool extends ShadowSoundPool {
        /**
         * Stream ids passed to pause, resume, stop, setLoop, setPriority and _setVolume, in call
         * order.
         */
        final ArrayList<Integer> streams = new ArrayList<>();

        @Implementation
        protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerIId) {
            // The super call keeps the shadow's playback record, which getPathPlaybacks and
            // wasPathPlayed read. The fixed 7 lets the test see that the later stream calls use
            // the id play returned.
            super._play(soundId, left, right, priority, loop, rate, playerIId);
            return 7;
        }

        @Implementation
        protected void pause(int streamId) {
            streams.add(streamId);
        }

        @Implementation
        protected void resume(int streamId) {
            streams.add(streamId);
        }

        @Implementation
        protected void stop(int streamId) {
            streams.add(streamId);
        }

        @Implementation
        protected void setLoop(int streamId, int loop) {
            streams.add(streamId);
        }

        @Implementation
        protected void setPriority(int streamId, int priority) {
            streams.add(streamId);
        }

        @Implementation
        protected void _setVolume(int streamId, float left, float right) {
            streams.add(streamId);
        }
    }

    @Test
    @Config(shadows = StreamPool.class)
    public void effectsDownloadPlayAndFail() throws Exception {
        EffectInteractor effect = (EffectInteractor) shadowOf(web).getJavascriptInterface("Effect");
        // The interactor's sound player, with its name-to-file pool and its SoundPool, is read by
        // reflection to see downloads land and playbacks happen.
        Object sound = ReflectionHelpers.getField(effect, "mSound");
        Map<String, String> pool = ReflectionHelpers.getField(sound, "pool");
        SoundPool soundPool = ReflectionHelpers.getField(sound, "mSoundPool");
        // Port 0 lets the system choose a free loopback port, which is read back into base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // The path without its leading slash is the file name that picks the answer.
                String name = ex.getRequestURI().getPath().substring(1);
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                if (name.endsWith(".zip")) {
                    ZipOutputStream z = new ZipOutputStream(zip);
                    try {
                        // bad.zip holds an entry named ../out.wav, which points outside the unpack
                        // directory, so unpacking reports code 2. Any other zip holds ding.wav.
                        z.putNextEntry(new ZipEntry(name.equals("bad.zip") ? "../out.wav" : "ding.wav"));
                        z.write(wav(100));
                    } finally {
                        z.close();
                    }
                }
                byte[] body = name.endsWith(".zip") ? zip.toByteArray() : wav(100);
                // gone.wav answers 404 with a WAV body; any other name answers 200.
                ex.sendResponseHeaders(name.equals("gone.wav") ? 404 : 200, body.length);
                OutputStream os = ex.getResponseBody();
                try {
                    os.write(body);
                } finally {
                    os.close();
                }
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Downloaded and unpacked files land here, so each playback path is this directory plus
        // the entry name.
        String dir = activity.getCacheDir() + "/nldmx_Effect/";
        try {
            effect.setData(base + "/fx.zip");
            // Downloading and unpacking finish in the background, so the test polls until ding.wav
            // appears in the pool.
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return pool.containsKey("ding.wav");
                }
            });
            effect.play("{\"name\":\"ding.wav\",\"leftVolume\":0.5}");
            assertEquals(0.5f, shadowOf(soundPool).getPathPlaybacks(dir + "ding.wav").get(0).leftVolume, 0);
            effect.play("{\"name\":\"none.wav\"}");
            // A name not in the pool answers error code 3 instead of playing.
            assertEquals("javascript:EffectCallback.onError(3,\"该音效未加载，请检查配置的资源包。\");", page());
            // Each of these six calls must hand stream 7 to the SoundPool.
            effect.pause("ding.wav");
            effect.resume("ding.wav");
            effect.setLoop("ding.wav", 2);
            effect.priority("ding.wav", 1);
            effect.setVolume("ding.wav", 0.5f, 0.5f);
            effect.stop("ding.wav");
            // None of the six calls may have logged that message under the player's tag.
            for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("SoundEffectPlayer")) {
                assertFalse(l.msg.equals("音效不存在！"));
            }
            assertEquals(Arrays.asList(7, 7, 7, 7, 7, 7), ((StreamPool) Shadow.extract(soundPool)).streams);
            // unLoad drops the name from the pool.
            effect.unLoad("ding.wav");
            assertFalse(pool.containsKey("ding.wav"));

            // A single file is downloaded into the pool under its own name, one.wav.
            effect.addSingleEffect(base + "/one.wav");
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return pool.containsKey("one.wav");
                }
            });
            effect.play("{\"name\":\"one.wav\"}");
            assertTrue(shadowOf(soundPool).wasPathPlayed(dir + "one.wav"));

            // The unpack failure reaches the page as code 2.
            effect.setData(base + "/bad.zip");
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return "javascript:EffectCallback.onError(2,\"解压失败\");".equals(page());
                }
            });
            // A download answered with an HTTP error reaches the page as code 1, with the status
            // in the message.
            effect.addSingleEffect(base + "/gone.wav");
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return "javascript:EffectCallback.onError(1,\"下载失败：404\");".equals(page());
                }
            });
        } finally {
            // The server is stopped even when an assert fails, which frees its port.
            server.stop(0);
        }
        // Binding port 0 and then closing it gives a port that is free at that moment, so the
        // download cannot connect and reports code 1 with whatever message the exception carried.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        effect.setData("http://127.0.0.1:" + port + "/fx.zip");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page().startsWith("javascript:EffectCallback.onError(1,");
            }
        });
    }
}
