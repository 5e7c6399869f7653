/*
 * Checks song and volume requests in two ways. Spoken requests go through the PCM port, where the
 * test agent returns only the recognized text. Hand-built NLP events, which carry a skill category
 * and slots, are passed directly to analysisTextResult. Results are read from SPEECH broadcasts,
 * and the last test shows that a second result within 600 ms is dropped.
 */
package com.iflytek.IntelliTalking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.iflytek.aiui.AIUIEvent;

import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

// 音频经 TCP 15000 到 AIUI，结果以广播发出
public class VoiceResultsTest extends ServiceTestBase {

    // 唤醒后说出请求，返回请求的广播
    private JSONObject wakeThenSay(String request) throws InterruptedException {
        startReady();
        say("小飞小飞");
        // The first broadcast must be the wake-up, built from the keyword the agent reports.
        JSONObject wakeUp = awaitSpeech(1);
        assertEquals("wakeup", wakeUp.optString("domain"));
        assertEquals("小飞小飞", wakeUp.optString("raw_text"));
        Thread.sleep(700); // 防抖：两条结果相隔 600 毫秒以上
        say(request);
        return awaitSpeech(2);
    }

    // 语义结果事件，与 AIUI 的结果事件同一形式
    private static AIUIEvent nlp(String nlpJson) {
        Bundle data = new Bundle();
        data.putByteArray("0", nlpJson.getBytes(StandardCharsets.UTF_8));
        // Event type 1, with info naming sub nlp, matches what the test agent sends for a request;
        // the NLP JSON goes in the bundle under key "0".
        return new AIUIEvent(1, 0, 0, "{\"data\":[{\"params\":{\"sub\":\"nlp\"}}]}", data);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void songRequestFromAudio() throws Exception {
        // The test agent sends no category, so the singer and song must be found from the text
        // alone.
        JSONObject music = wakeThenSay("我想唱周杰伦的晴天");
        assertEquals("music", music.getString("domain"));
        assertEquals("周杰伦", music.getString("singerName"));
        assertEquals("晴天", music.getString("songName"));
    }

    @Test
    public void songFromMusicSkillSlots() throws Exception {
        // Here the musicX category and its artist and song slots supply the names. No wake-up
        // comes first, so this result is the first broadcast.
        start().analysisTextResult(nlp("{\"intent\":{\"text\":\"播放孙燕姿的遇见\",\"category\":\"IFLYTEK.musicX\","
                + "\"semantic\":[{\"slots\":[{\"name\":\"artist\",\"value\":\"孙燕姿\"},{\"name\":\"song\",\"value\":\"遇见\"}]}]}}"));
        // The main looper is idled so that any broadcast posted to it is delivered before speech
        // is read.
        idle();
        JSONObject music = speech().get(0);
        assertEquals("孙燕姿", music.getString("singerName"));
        assertEquals("遇见", music.getString("songName"));
    }

    @Test
    public void volumeFromAudioHeldTo100() throws Exception {
        JSONObject volume = wakeThenSay("音量调到150");
        assertEquals("player", volume.getString("domain"));
        assertEquals("volume_select", volume.getString("action_type"));
        // 150 is spoken, but the broadcast must carry 100.
        assertEquals(100, volume.getInt("number"));
    }

    @Test
    public void volumeFromControlSkillAndNoNumber() throws Exception {
        NlpService service = start();
        service.analysisTextResult(nlp("{\"intent\":{\"text\":\"音量调到三十\",\"category\":\"AIUI.control\","
                + "\"semantic\":[{\"intent\":\"VOLUME_SET\",\"slots\":[{\"name\":\"series\",\"normValue\":\"30\"}]}]}}"));
        service.analysisTextResult(nlp("{\"intent\":{\"text\":\"声音调到最大\"}}"));
        idle();
        assertEquals(1, speech().size());
        assertEquals(30, speech().get(0).getInt("number"));
        // raw_text must be rebuilt from normValue 30 rather than copied from the spoken text with
        // its Chinese numeral.
        assertEquals("音量调到30", speech().get(0).getString("raw_text"));
    }

    @Test
    public void secondResultWithin600msDropped() {
        NlpService service = start();
        service.analysisTextResult(nlp("{\"intent\":{\"text\":\"来一首晴天\"}}"));
        service.analysisTextResult(nlp("{\"intent\":{\"text\":\"来一首稻香\"}}"));
        idle();
        // The two calls come back to back, well within 600 ms, so only 晴天 may be broadcast.
        assertEquals(1, speech().size());
        assertFalse(speech().get(0).toString().contains("稻香"));
    }
}
