package fun.taltefen.wechat;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * @Description 目录中存放微信相关代码
 **/
@SpringBootApplication(scanBasePackages = {"fun.taltefen"})
public class WechatApplication {
    // Scanning all of fun.taltefen picks up the beans that the controller injects from other
    // packages.
    public static void main(String[] args) {
        SpringApplication.run(WechatApplication.class, args);
    }
}
