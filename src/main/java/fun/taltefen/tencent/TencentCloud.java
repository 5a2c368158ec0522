/*
 * Gives the OCR, ASR and TTS helpers one way to sign and route their clients. Each helper calls
 * credential() and profile(endpoint) from its init and reads region directly. All values come from
 * Spring field injection, so these methods only give usable results after injection.
 */
package fun.taltefen.tencent;

import com.tencentcloudapi.common.Credential;
import com.tencentcloudapi.common.profile.ClientProfile;
import com.tencentcloudapi.common.profile.HttpProfile;

import org.springframework.beans.factory.annotation.Value;

/**
 * The credential, region and HTTP profile that the Tencent Cloud clients share, from the
 * tencent.* settings.
 */
public abstract class TencentCloud {
    @Value("${tencent.secret-id}")
    private String secretId;

    @Value("${tencent.secret-key}")
    private String secretKey;

    @Value("${tencent.region}")
    protected String region;

    @Value("${tencent.protocol}")
    private String protocol;

    protected Credential credential() {
        // Builds a new Credential on each call. Each helper calls this once, while building its
        // client.
        return new Credential(secretId, secretKey);
    }

    protected ClientProfile profile(String endpoint) {
        HttpProfile httpProfile = new HttpProfile();
        httpProfile.setEndpoint(endpoint);
        httpProfile.setProtocol(protocol);
        // Requests are signed with TC3-HMAC-SHA256, and the configured protocol sets the scheme
        // the client uses.
        return new ClientProfile(ClientProfile.SIGN_TC3_256, httpProfile);
    }
}
