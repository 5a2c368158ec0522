/*
 * Speaks text through Tencent Cloud's text-to-voice service and hands the audio back as a stream.
 * init builds one client with the TTS endpoint. Each call sends the text with a fresh session id,
 * decodes the Base64 audio in the response and wraps the bytes in memory.
 */
package fun.taltefen.tencent;

import com.tencentcloudapi.tts.v20190823.TtsClient;
import com.tencentcloudapi.tts.v20190823.models.TextToVoiceRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.UUID;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TtsUtils extends TencentCloud {
    @Value("${tencent.tts-endpoint}")
    private String endpoint;

    private TtsClient client;

    @PostConstruct
    public void init() {
        client = new TtsClient(credential(), region, profile(endpoint));
    }

    // The text spoken as mp3 audio.
    @SneakyThrows
    public InputStream textToVoice(String text) {
        TextToVoiceRequest request = new TextToVoiceRequest();
        request.setText(text);
        // A random UUID gives each request its own session id.
        request.setSessionId(UUID.randomUUID().toString());
        request.setCodec("mp3");
        // The whole clip is decoded into memory, so the returned stream holds no resource that
        // needs closing.
        return new ByteArrayInputStream(Base64.getDecoder().decode(client.TextToVoice(request).getAudio()));
    }
}
