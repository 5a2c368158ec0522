/*
 * Turns a short voice file into text with Tencent Cloud's sentence recognition. init builds one
 * client with the ASR endpoint. Each call reads the whole file, sends it Base64-encoded in the
 * request and returns the recognized text.
 */
package fun.taltefen.tencent;

import com.tencentcloudapi.asr.v20190614.AsrClient;
import com.tencentcloudapi.asr.v20190614.models.SentenceRecognitionRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class RecUtils extends TencentCloud {
    @Value("${tencent.asr-endpoint}")
    private String endpoint;

    private AsrClient client;

    @PostConstruct
    public void init() {
        client = new AsrClient(credential(), region, profile(endpoint));
    }

    // One-sentence recognition of the file's bytes, sent inline; WeChat voice messages are 8k AMR.
    @SneakyThrows
    public String sentenceRecognition(File voice) {
        // The whole file is held in memory, because the request carries the audio itself rather
        // than a link to it.
        byte[] data = Files.readAllBytes(voice.toPath());
        SentenceRecognitionRequest request = new SentenceRecognitionRequest();
        request.setEngSerViceType("8k_zh");
        // Source type 1 is paired with the Data and DataLen set below. The engine and format
        // values must match the audio being sent.
        request.setSourceType(1L);
        request.setVoiceFormat("amr");
        request.setData(Base64.getEncoder().encodeToString(data));
        // DataLen is the raw byte count before Base64 encoding, not the encoded length.
        request.setDataLen((long) data.length);
        return client.SentenceRecognition(request).getResult();
    }
}
