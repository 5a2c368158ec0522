/*
 * Reads the text printed in an image at a URL through Tencent Cloud's general accurate OCR. init
 * builds one client from the shared credential, the region and a profile with the OCR endpoint,
 * and every call reuses that client.
 */
package fun.taltefen.tencent;

import com.tencentcloudapi.ocr.v20181119.OcrClient;
import com.tencentcloudapi.ocr.v20181119.models.GeneralAccurateOCRRequest;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OcrUtils extends TencentCloud {
    @Value("${tencent.ocr-endpoint}")
    private String endpoint;

    private OcrClient client;

    @PostConstruct
    public void init() {
        // region and the settings behind credential() are injected fields, so the client can only
        // be built after injection, which @PostConstruct ensures.
        client = new OcrClient(credential(), region, profile(endpoint));
    }

    // General print recognition, high precision version: the lines read from the image, one per line.
    @SneakyThrows
    public String universalPrintRecognitionHighPrecisionVersion(String imageUrl) {
        GeneralAccurateOCRRequest request = new GeneralAccurateOCRRequest();
        request.setImageUrl(imageUrl);
        return Arrays.stream(client.GeneralAccurateOCR(request).getTextDetections()).map(detection -> detection.getDetectedText()).collect(Collectors.joining("\n"));
    }
}
