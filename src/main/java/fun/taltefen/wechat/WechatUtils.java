/*
 * Wraps the WxMpService calls used for replies: media upload and download, text, image and voice
 * customer-service messages, and a template message. The controller chains them: it uploads
 * generated or synthesized content with mediaUpload, then passes the returned media id to a send
 * method. @SneakyThrows on each public method lets checked WeChat and I/O exceptions propagate
 * unchecked, so failures surface in the caller's background task.
 */
package fun.taltefen.wechat;

import fun.taltefen.common.utils.RandomAncientPoetryUtils;
import fun.taltefen.wechat.entity.Friend;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.kefu.WxMpKefuMessage;
import me.chanjar.weixin.mp.bean.template.WxMpTemplateData;
import me.chanjar.weixin.mp.bean.template.WxMpTemplateMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class WechatUtils {
    /**
     * Resolved from the wx.templateId property when the bean is created; sendTemplateMessage
     * depends on it.
     */
    @Value("${wx.templateId}")
    private String templateId;

    @Autowired
    private WxMpService wxMpService;

    @SneakyThrows
    public String getAccessToken() {
        return wxMpService.getAccessToken();
    }

    @SneakyThrows
    public String mediaUpload(String type, String url, InputStream inputStream) {
        // The type picks both the file extension and the input source. "image" and "thumb" open a
        // connection to url and ignore inputStream, while "voice" and "video" upload the given
        // stream and ignore url. The controller passes ("image", url, null) and ("voice", null,
        // stream). Any other type uploads nothing and returns null.
        switch (type) {
            case "image": return wxMpService.getMaterialService().mediaUpload(type, "jpg", new URL(url).openConnection().getInputStream()).getMediaId();
            case "voice": return wxMpService.getMaterialService().mediaUpload(type, "mp3", inputStream).getMediaId();
            case "video": return wxMpService.getMaterialService().mediaUpload(type, "mp4", inputStream).getMediaId();
            // A thumbnail upload reports its id as the thumb media id, so that getter is read
            // instead of getMediaId.
            case "thumb": return wxMpService.getMaterialService().mediaUpload(type, "png", new URL(url).openConnection().getInputStream()).getThumbMediaId();
        }
        return null;
    }

    @SneakyThrows
    public void sendKefuTextMessage(String touser, String content) {
        // touser is the sender id taken from the incoming message, and content is sent as plain
        // text.
        wxMpService.getKefuService().sendKefuMessage(WxMpKefuMessage.TEXT().toUser(touser).content(content).build());
    }

    @SneakyThrows
    public void sendKefuImageMessage(String touser, String mediaId) {
        // mediaId must come from a mediaUpload of the matching type: "image" here and "voice" for
        // the voice sender.
        wxMpService.getKefuService().sendKefuMessage(WxMpKefuMessage.IMAGE().toUser(touser).mediaId(mediaId).build());
    }

    @SneakyThrows
    public void sendKefuVoiceMessage(String touser, String mediaId) {
        wxMpService.getKefuService().sendKefuMessage(WxMpKefuMessage.VOICE().toUser(touser).mediaId(mediaId).build());
    }

    @SneakyThrows
    public File mediaDownload(String mediaId) {
        // Returns the downloaded media as a File; the controller passes it straight to speech
        // recognition.
        return wxMpService.getMaterialService().mediaDownload(mediaId);
    }

    @SneakyThrows
    public void sendTemplateMessage(String touser) {
        // The data is built from a fixed Friend record, so between sends only the poetry entries
        // change.
        wxMpService.getTemplateMsgService().sendTemplateMsg(WxMpTemplateMessage.builder().toUser(touser).templateId(templateId).data(buildData(new Friend("张小明", 23, "内蒙古自治区", "乌兰察布市", "2000-01-04", "2019-06-10"))).build());
    }

    private List<WxMpTemplateData> buildData(Friend friend) {
        // One random poem supplies the author, origin and content entries, so all three always
        // come from the same poem.
        RandomAncientPoetryUtils.AncientPoetry ancientPoetry = RandomAncientPoetryUtils.getNext();
        List<WxMpTemplateData> list = new ArrayList<>();
        // Each entry pairs a template key with a value and a hex display color. The keys are
        // expected to match the placeholders of the template named by templateId.
        list.add(new WxMpTemplateData("friendName", friend.getFullName(), "#D91AD9"));
        list.add(new WxMpTemplateData("howOld", friend.getHowOld().toString(), "#F77234"));
        list.add(new WxMpTemplateData("howLongLived", friend.getHowLongLived(), "#437004"));
        list.add(new WxMpTemplateData("nextBirthday", friend.getNextBirthdayDays(), "#771F06"));
        list.add(new WxMpTemplateData("nextMemorialDay", friend.getNextMemorialDay(), "#551DB0"));
        list.add(new WxMpTemplateData("province", friend.getProvince(), "#F53F3F"));
        list.add(new WxMpTemplateData("city", friend.getCity(), "#FADC19"));
        // Weather, temperature, wind and humidity are constant strings, not looked up.
        list.add(new WxMpTemplateData("weather", "晴", "#00B42A"));
        list.add(new WxMpTemplateData("temperature", "12摄氏度", "#722ED1"));
        list.add(new WxMpTemplateData("winddirection", "东北风", "#F5319D"));
        list.add(new WxMpTemplateData("windpower", "一级风", "#3491FA"));
        list.add(new WxMpTemplateData("humidity", "50%", "#F77234"));
        list.add(new WxMpTemplateData("author", ancientPoetry.getAuthor(), "#F53F3F"));
        list.add(new WxMpTemplateData("origin", ancientPoetry.getOrigin(), "#F53F3F"));
        list.add(new WxMpTemplateData("content", ancientPoetry.getContent(), "#F53F3F"));
        return list;
    }
}
