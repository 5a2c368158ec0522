/*
 * Serves the WeChat official-account callback at /wx/get. A GET answers the server's signature
 * handshake, and a POST checks the same signature, parses the pushed XML and branches on the
 * message type. Quick answers go back as passive XML in the response body: the subscribe greeting,
 * music, OCR text and media acknowledgements. Chat, image generation, text-to-voice and voice
 * recognition run on a background task that later pushes the result to the user through
 * WechatUtils customer-service messages. Unhandled types and events return null.
 */
package fun.taltefen.wechat;

import fun.taltefen.chatgpt.ChatgptUtils;
import fun.taltefen.reptile.MusicReptile;
import fun.taltefen.tencent.OcrUtils;
import fun.taltefen.tencent.RecUtils;
import fun.taltefen.tencent.TtsUtils;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;
import me.chanjar.weixin.common.api.WxConsts;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.message.WxMpXmlMessage;
import me.chanjar.weixin.mp.bean.message.WxMpXmlOutMusicMessage;
import me.chanjar.weixin.mp.bean.message.WxMpXmlOutTextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/wx")
public class WechatController {
    private static final Logger log = LoggerFactory.getLogger(WechatController.class);

    @Autowired
    private WxMpService wxMpService;

    @Autowired
    private ChatgptUtils chatgptUtils;

    @Autowired
    private WechatUtils wechatUtils;

    @Autowired
    private MusicReptile musicReptile;

    @Autowired
    private OcrUtils ocrUtils;

    @Autowired
    private RecUtils recUtils;

    @Autowired
    private TtsUtils ttsUtils;

    // 接口配置信息，get过来的比对签名消息
    @GetMapping(value = "/get")
    public String get(String signature, String timestamp, String nonce, String echostr) {
        // checkSignature compares the timestamp, nonce and signature against the configured token.
        // Echoing echostr back completes the handshake, and a null return leaves the response body
        // empty.
        if (wxMpService.checkSignature(timestamp, nonce, signature)) {
            return echostr;
        }
        return null;
    }

    // 接收微信服务器推送来的消息，xml格式
    @SneakyThrows
    @PostMapping(value = "/get")
    public String post(HttpServletRequest request) {
        String signature = request.getParameter("signature");
        String timestamp = request.getParameter("timestamp");
        String nonce = request.getParameter("nonce");
        // Missing parameters are rejected before checkSignature, so it never receives a null. An
        // unverified POST is dropped before its body stream is read.
        if (signature == null || timestamp == null || nonce == null
                || !wxMpService.checkSignature(timestamp, nonce, signature)) {
            return null;
        }
        // The request stream can be read only once, so the message is parsed only after
        // verification and every later field comes from this object.
        WxMpXmlMessage message = WxMpXmlMessage.fromXml(request.getInputStream());
        log.info(message.toString());
        String messageType = message.getMsgType();
        String fromUser = message.getFromUser();
        String touser = message.getToUser();
        String text = message.getContent();
        if (messageType.equals("event")) {
            log.info("event：" + message.getEvent());
            // Only a subscribe event gets a reply. Every other event is only logged and falls
            // through to the final null, so WeChat receives an empty body. Replies swap the roles:
            // the user becomes toUser and the account, the incoming ToUser, becomes fromUser.
            if (message.getEvent().equals(WxConsts.EventType.SUBSCRIBE)) {
                log.info("用户关注：{}", fromUser);
                WxMpXmlOutTextMessage texts = WxMpXmlOutTextMessage.TEXT().toUser(fromUser).fromUser(touser).content("谢谢你长的这么好看还关注我，有问题尽管提问我好了").build();
                String result = texts.toXml();
                log.info("响应给用户的消息：" + result);
                return result;
            }
            if (message.getEvent().equals(WxConsts.EventType.UNSUBSCRIBE)) {
                log.info("用户取消关注：{}", fromUser);
            }
            if (message.getEvent().equals(WxConsts.EventType.CLICK)) {
                log.info("用户点击菜单：{}", message.getEventKey());
            }
            if (message.getEvent().equals(WxConsts.EventType.VIEW)) {
                log.info("用户点击菜单：{}", message.getEventKey());
            }
            if (message.getEvent().equals(WxConsts.EventType.SCANCODE_WAITMSG)) {
                log.info("用户扫描二维码：{}", fromUser);
            }
            if (message.getEvent().equals(WxConsts.EventType.LOCATION)) {
                log.info("用户发送位置信息：经度：{}，纬度：{}", message.getLongitude(), message.getLatitude());
            }
        } else if (messageType.equals("text")) {
            // Keywords are tested in order, so a text containing both "图片" and "音乐" is treated as
            // an image request.
            if (text.contains("图片")) {
                CompletableFuture.runAsync(() -> {
                    // The prompt is everything after the first "-". For "图片-a cat", indexOf gives
                    // 2 and substring(3) yields "a cat"; with no "-", indexOf is -1 and the whole
                    // text is used. The first generated image URL is fetched, uploaded as
                    // temporary media, and its media id is pushed to the user.
                    wechatUtils.sendKefuImageMessage(fromUser, wechatUtils.mediaUpload("image", chatgptUtils.createImage(text.substring(text.indexOf("-") + 1)).get(0), null));
                }).exceptionally(this::logFailure);
            } else if (text.contains("音乐")) {
                // This runs synchronously because the music card must return as passive XML in
                // this same response. The same "-" rule picks the song name. The map must hold an
                // Integer under "songId" and Strings under "title" and "description".
                Map<String, Object> map = musicReptile.getSongId(text.substring(text.indexOf("-") + 1));
                String songUrl = musicReptile.getSongUrl((Integer) map.get("songId"));
                // One song URL serves as both the normal and the high-quality link.
                WxMpXmlOutMusicMessage music = WxMpXmlOutMusicMessage.MUSIC().toUser(fromUser).fromUser(touser).title((String) map.get("title"))
                        .description((String) map.get("description")).thumbMediaId("PnHkLeO-gJ5U53MyWp7k_m9A0op3bkE7PzFOKnHj21vUh_ZcOgJF-1CAc9BDPTH9")
                        .musicUrl(songUrl).hqMusicUrl(songUrl).build();
                String result = music.toXml();
                log.info("响应给用户的消息：" + result);
                return result;
            } else {
                CompletableFuture.runAsync(() -> {
                    // Only the first completion is used. If the text also contains "语音", the
                    // answer is converted to audio, uploaded as "voice" media and sent as a voice
                    // message instead of text.
                    String answer = chatgptUtils.createChatCompletion(text).get(0);
                    if (text.contains("语音")) {
                        wechatUtils.sendKefuVoiceMessage(fromUser, wechatUtils.mediaUpload("voice", null, ttsUtils.textToVoice(answer)));
                    } else {
                        wechatUtils.sendKefuTextMessage(fromUser, answer);
                    }
                }).exceptionally(this::logFailure);
            }
            // 异步处理，先向微信服务器应答 success，结果通过客服消息发送
            return "success";
        } else if (messageType.equals("image")) {
            // OCR runs inline on the picture URL carried by the message, and the recognized text
            // becomes the reply content.
            WxMpXmlOutTextMessage texts = WxMpXmlOutTextMessage.TEXT().toUser(fromUser).fromUser(touser)
                    .content(ocrUtils.universalPrintRecognitionHighPrecisionVersion(message.getPicUrl())).build();
            String result = texts.toXml();
            // The replace runs over the whole XML string, so the literal prefix is removed
            // wherever it occurs in the reply.
            result = result.replace("你发送的消息为： ", "");
            log.info("响应给用户的消息：" + result);
            return result;
        } else if (messageType.equals("voice")) {
            // The chain downloads the voice media file, recognizes it as a sentence, asks the chat
            // model, and sends the first answer back as a text customer-service message.
            CompletableFuture.runAsync(() -> {
                wechatUtils.sendKefuTextMessage(fromUser, chatgptUtils.createChatCompletion(recUtils.sentenceRecognition(wechatUtils.mediaDownload(message.getMediaId()))).get(0));
            }).exceptionally(this::logFailure);
            // 异步处理，先向微信服务器应答 success，结果通过客服消息发送
            return "success";
        } else if (messageType.equals("video")) {
            // Video, short video, location and link messages each get only a fixed acknowledgement
            // text built the same way.
            WxMpXmlOutTextMessage texts = WxMpXmlOutTextMessage.TEXT().toUser(fromUser).fromUser(touser).content("已接收到您发的视频信息").build();
            String result = texts.toXml();
            log.info("响应给用户的消息：" + result);
            return result;
        } else if (messageType.equals("shortvideo")) {
            WxMpXmlOutTextMessage texts = WxMpXmlOutTextMessage.TEXT().toUser(fromUser).fromUser(touser).content("已接收到您发的小视频信息").build();
            String result = texts.toXml();
            log.info("响应给用户的消息：" + result);
            return result;
        } else if (messageType.equals("location")) {
            WxMpXmlOutTextMessage texts = WxMpXmlOutTextMessage.TEXT().toUser(fromUser).fromUser(touser).content("已接收到您发的地理位置信息").build();
            String result = texts.toXml();
            log.info("响应给用户的消息：" + result);
            return result;
        } else if (messageType.equals("link")) {
            WxMpXmlOutTextMessage texts = WxMpXmlOutTextMessage.TEXT().toUser(fromUser).fromUser(touser).content("已接收到您发的链接信息").build();
            String result = texts.toXml();
            log.info("响应给用户的消息：" + result);
            return result;
        }
        // Any message type not matched above gets null, which is an empty body.
        return null;
    }

    // A failed background reply is logged, as the user gets nothing.
    private Void logFailure(Throwable e) {
        // Returning null completes the recovery stage normally. Nothing waits on the future, so
        // this log entry is the only trace of the failure.
        log.error("异步回复失败", e);
        return null;
    }
}
