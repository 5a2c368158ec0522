/*
 * Drives the WeChat endpoint /wx/get through MockMvc in a full Spring context, with every outside
 * service replaced. The WeChat service is a spy whose material and customer-service parts are
 * mocks. The OpenAI and Tencent clients are written into their beans by field name before each
 * test. Text, image, voice and event pushes are posted as signed XML. Each test checks either the
 * reply body or, for answers sent outside the reply, the message captured by the customer-service
 * mock. The last tests call WechatUtils directly for the token, media and template messages.
 */
package fun.taltefen.wechat;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.queryParam;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import com.tencentcloudapi.asr.v20190614.AsrClient;
import com.tencentcloudapi.common.AbstractModel;
import com.tencentcloudapi.ocr.v20181119.OcrClient;
import com.tencentcloudapi.ocr.v20181119.models.GeneralAccurateOCRResponse;
import com.tencentcloudapi.tts.v20190823.TtsClient;
import com.theokanning.openai.completion.chat.ChatCompletionResult;
import com.theokanning.openai.image.ImageResult;
import com.theokanning.openai.service.OpenAiService;

import fun.taltefen.reptile.MusicReptile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.*;
import java.util.Map;
import java.util.stream.Collectors;

import me.chanjar.weixin.common.bean.result.WxMediaUploadResult;
import me.chanjar.weixin.mp.api.*;
import me.chanjar.weixin.mp.bean.kefu.WxMpKefuMessage;
import me.chanjar.weixin.mp.bean.template.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.*;
import org.springframework.web.client.RestTemplate;

/**
 * These properties fix the token behind SIGNATURE, the template id and the music base URL asserted
 * below.
 */
@SpringBootTest(properties = {"wx.mp.token=test-token", "wx.templateId=template-1", "music.url=http://music.test"})
@AutoConfigureMockMvc
class WechatJobsTest {
    // SHA-1 of the sorted "1", "2" and "test-token".
    private static final String SIGNATURE = "61e88bcac3a19b98fd9c6a231b95976985a96430";

    @Autowired
    private MockMvc mockMvc;

    // The spy keeps the real service but lets its getters hand out the mocks set up in
    // mockClients.
    @SpyBean
    private WxMpService wxMpService;

    @Autowired
    private WechatUtils wechatUtils;

    @TempDir
    private Path folder;

    // These mocks are fresh for each test, since JUnit creates a new test instance per test
    // method.
    private final WxMpMaterialService materialService = mock(WxMpMaterialService.class);
    private final WxMpKefuService kefuService = mock(WxMpKefuService.class);
    private final OpenAiService openAiService = mock(OpenAiService.class);
    private final OcrClient ocrClient = mock(OcrClient.class);
    // Deep stubs let a test stub a chained call, such as SentenceRecognition(...).getResult(), in
    // one line.
    private final AsrClient asrClient = mock(AsrClient.class, RETURNS_DEEP_STUBS);
    private final TtsClient ttsClient = mock(TtsClient.class, RETURNS_DEEP_STUBS);

    @BeforeEach
    void mockClients(@Autowired ApplicationContext context) throws Exception {
        // doReturn keeps the spy's real getter from running while it is being stubbed.
        doReturn(materialService).when(wxMpService).getMaterialService();
        doReturn(kefuService).when(wxMpService).getKefuService();
        // The clients are replaced after init, so the clients the beans built at startup are never
        // used in a test. The field names must match those in each bean.
        ReflectionTestUtils.setField(context.getBean("chatgptUtils"), "openAiService", openAiService);
        ReflectionTestUtils.setField(context.getBean("ocrUtils"), "client", ocrClient);
        ReflectionTestUtils.setField(context.getBean("recUtils"), "client", asrClient);
        ReflectionTestUtils.setField(context.getBean("ttsUtils"), "client", ttsClient);
        // The stubbed media id is the upload type, a dash and the stream's content, so
        // "video-clip" proves type video with content clip. thumb_media_id is fixed.
        when(materialService.mediaUpload(any(), any(), any(InputStream.class))).thenAnswer(call -> WxMediaUploadResult.fromJson(
                "{\"media_id\":\"" + call.getArgument(0) + "-" + new String(call.<InputStream>getArgument(2).readAllBytes()) + "\",\"thumb_media_id\":\"thumb-id\"}"));
        // The stub returns two choices, so tests expecting only "answer" show that just the first
        // choice is sent.
        when(openAiService.createChatCompletion(any())).thenReturn(OpenAiService.defaultObjectMapper().readValue(
                "{\"choices\":[{\"message\":{\"content\":\"answer\"}},{\"message\":{\"content\":\"second\"}}]}", ChatCompletionResult.class));
    }

    // Every push carries the same valid signature and comes from user to gh, so replies should be
    // addressed to user.
    private ResultActions push(String type, String fields) throws Exception {
        String xml = "<xml><ToUserName>gh</ToUserName><FromUserName>user</FromUserName><MsgType>" + type + "</MsgType>" + fields + "</xml>";
        return mockMvc.perform(post("/wx/get").param("signature", SIGNATURE).param("timestamp", "1").param("nonce", "2").content(xml));
    }

    private WxMpKefuMessage sentToUser() throws Exception {
        ArgumentCaptor<WxMpKefuMessage> message = ArgumentCaptor.forClass(WxMpKefuMessage.class);
        // The verify waits up to five seconds for exactly one send, because the answer may go out
        // after the request has returned.
        verify(kefuService, timeout(5000)).sendKefuMessage(message.capture());
        assertEquals("user", message.getValue().getToUser());
        return message.getValue();
    }

    private File file(String content) throws Exception {
        // The file's name and its content are both the given text, and it lives in the per-test
        // temp folder.
        return Files.writeString(folder.resolve(content), content).toFile();
    }

    @Test
    void onlyMatchingSignaturesAreAnswered() throws Exception {
        // On a GET, a good signature echoes echostr back, while a bad one gives an empty body.
        mockMvc.perform(get("/wx/get?timestamp=1&nonce=2&echostr=echo&signature=" + SIGNATURE)).andExpect(content().string("echo"));
        mockMvc.perform(get("/wx/get?timestamp=1&nonce=2&echostr=echo&signature=bad")).andExpect(content().string(""));
        // An unsigned push is dropped before its body is read.
        mockMvc.perform(post("/wx/get?timestamp=1&nonce=2").content("not xml")).andExpect(content().string(""));
        // A push with a wrong signature is also dropped without its body being parsed.
        mockMvc.perform(post("/wx/get?timestamp=1&nonce=2&signature=bad").content("not xml")).andExpect(content().string(""));
    }

    @ParameterizedTest
    @CsvSource({"event,<Event>subscribe</Event>,谢谢你长的这么好看还关注我，有问题尽管提问我好了", "video,,已接收到您发的视频信息", "shortvideo,,已接收到您发的小视频信息",
            "location,,已接收到您发的地理位置信息", "link,,已接收到您发的链接信息"})
    void fixedRepliesGoToTheSender(String type, String fields, String reply) throws Exception {
        // The reply travels in the response body itself, addressed back to the sender.
        push(type, fields).andExpect(xpath("/xml/ToUserName").string("user")).andExpect(xpath("/xml/Content").string(reply));
    }

    @ParameterizedTest
    @CsvSource({"event,<Event>unsubscribe</Event>", "event,<Event>LOCATION</Event>", "miniprogrampage,"})
    void otherEventsAndTypesGetNoBody(String type, String fields) throws Exception {
        // These pushes get an empty body, not "success".
        push(type, fields).andExpect(content().string(""));
    }

    @Test
    void imageIsGeneratedFromPromptAfterDashAndSent() throws Exception {
        // The stub only matches "a-cat", the text after the first dash of the pushed content. The
        // image URL is a file: URI to a temp file holding png, so the upload stub turns it into
        // media id image-png.
        when(openAiService.createImage(argThat(request -> request.getPrompt().equals("a-cat")))).thenReturn(OpenAiService.defaultObjectMapper()
                .readValue("{\"data\":[{\"url\":\"" + file("png").toURI() + "\"}]}", ImageResult.class));
        push("text", "<Content>图片-a-cat</Content>").andExpect(content().string("success"));
        assertEquals("image-png", sentToUser().getMediaId());
    }

    @Test
    void musicCardHoldsFirstSongFound(@Autowired MusicReptile musicReptile) throws Exception {
        // The mock server is bound to the bean's own RestTemplate and expects the keyword as query
        // parameter s. Its reply holds one song with two artists.
        MockRestServiceServer.bindTo((RestTemplate) ReflectionTestUtils.getField(musicReptile, "restTemplate")).build().expect(queryParam("s", "jay"))
                .andRespond(withSuccess("{\"result\":{\"songs\":[{\"id\":7,\"name\":\"晴天\",\"artists\":[{\"name\":\"A\"},{\"name\":\"B\"}]}]}}", MediaType.APPLICATION_JSON));
        // The title, the artists joined by "/" and the URL built from id 7 must all appear in the
        // music card.
        push("text", "<Content>音乐-jay</Content>").andExpect(xpath("/xml/Music/Title").string("晴天")).andExpect(xpath("/xml/Music/Description").string("A/B"))
                .andExpect(xpath("/xml/Music/HQMusicUrl").string("http://music.test/song/media/outer/url?id=7.mp3"));
    }

    @Test
    void textIsAnsweredByChat() throws Exception {
        // The reply body is just "success", and the chat answer goes out through the
        // customer-service mock.
        push("text", "<Content>hello</Content>").andExpect(content().string("success"));
        assertEquals("answer", sentToUser().getContent());
    }

    @Test
    void answerIsSpokenWhenAskedForVoice() throws Exception {
        // The stub matches only when the text is the chat answer, so the spoken text must come
        // from chat. The upload stub then puts the decoded audio bytes into the media id.
        when(ttsClient.TextToVoice(argThat(request -> request.getText().equals("answer"))).getAudio()).thenReturn("bXAz");
        push("text", "<Content>语音</Content>").andExpect(content().string("success"));
        assertEquals("voice-mp3", sentToUser().getMediaId());
    }

    @Test
    void pictureIsAnsweredWithItsLines() throws Exception {
        // The OCR stub matches the pushed PicUrl, and its two detections must come back joined by
        // a newline in the reply body.
        when(ocrClient.GeneralAccurateOCR(argThat(request -> request.getImageUrl().equals("http://pic.test/1.jpg")))).thenReturn(AbstractModel.fromJsonString(
                "{\"TextDetections\":[{\"DetectedText\":\"line 1\"},{\"DetectedText\":\"line 2\"}]}", GeneralAccurateOCRResponse.class));
        push("image", "<PicUrl>http://pic.test/1.jpg</PicUrl>").andExpect(xpath("/xml/Content").string("line 1\nline 2"));
    }

    @Test
    void voiceIsTranscribedAndAnswered() throws Exception {
        // The downloaded voice is a temp file holding amr. The ASR stub matches only the Base64 of
        // that file's content, which proves the downloaded file is the one read.
        when(materialService.mediaDownload("media-1")).thenReturn(file("amr"));
        when(asrClient.SentenceRecognition(argThat(request -> request.getData().equals("YW1y"))).getResult()).thenReturn("said");
        push("voice", "<MediaId>media-1</MediaId>").andExpect(content().string("success"));
        assertEquals("answer", sentToUser().getContent());
        // The recognized text is sent to chat as its only user message.
        verify(openAiService).createChatCompletion(argThat(request -> request.getMessages().get(0).getContent().equals("said")));
    }

    @Test
    void tokenAndMediaComeFromWechat() throws Exception {
        // The access token and the downloaded file are passed straight through from the WeChat
        // service.
        doReturn("token").when(wxMpService).getAccessToken();
        assertEquals("token", wechatUtils.getAccessToken());
        when(materialService.mediaDownload("media-2")).thenReturn(folder.toFile());
        assertEquals(folder.toFile(), wechatUtils.mediaDownload("media-2"));
        String url = file("png").toURI().toString();
        // With a stream, its bytes are uploaded under the given type and media_id is returned.
        assertEquals("video-clip", wechatUtils.mediaUpload("video", null, new ByteArrayInputStream("clip".getBytes())));
        // For a thumb, the result's thumb_media_id is returned instead of media_id.
        assertEquals("thumb-id", wechatUtils.mediaUpload("thumb", url, null));
        // The news type returns null rather than an id.
        assertNull(wechatUtils.mediaUpload("news", url, null));
    }

    @Test
    void templateMessageCarriesFriendWeatherAndPoem() throws Exception {
        WxMpTemplateMsgService templateMsgService = mock(WxMpTemplateMsgService.class);
        // getTemplateMsgService is stubbed only here, because only this test sends a template.
        doReturn(templateMsgService).when(wxMpService).getTemplateMsgService();
        wechatUtils.sendTemplateMessage("user");
        ArgumentCaptor<WxMpTemplateMessage> message = ArgumentCaptor.forClass(WxMpTemplateMessage.class);
        verify(templateMsgService).sendTemplateMsg(message.capture());
        Map<String, String> data = message.getValue().getData().stream().collect(Collectors.toMap(WxMpTemplateData::getName, WxMpTemplateData::getValue));
        // Six fields are joined into one string and compared in one assertion, so a failure shows
        // them all together.
        assertEquals("template-1 user 张小明 23 乌兰察布市 晴", String.join(" ", message.getValue().getTemplateId(), message.getValue().getToUser(),
                data.get("friendName"), data.get("howOld"), data.get("city"), data.get("weather")));
        // The poem is drawn at random, so only its presence is checked.
        assertFalse(data.get("content").isEmpty());
    }
}
