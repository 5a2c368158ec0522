/*
 * Sends one user message, or one image prompt, to the OpenAI API at the configured base URL and
 * returns the text or URL of each result. Spring injects the settings, then runs init, which
 * builds the single service that both request methods use. Neither method can be called before
 * init has run.
 */
package fun.taltefen.chatgpt;

import com.theokanning.openai.client.OpenAiApi;
import com.theokanning.openai.completion.chat.ChatCompletionRequest;
import com.theokanning.openai.completion.chat.ChatMessage;
import com.theokanning.openai.completion.chat.ChatMessageRole;
import com.theokanning.openai.image.CreateImageRequest;
import com.theokanning.openai.image.Image;
import com.theokanning.openai.service.OpenAiService;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import okhttp3.OkHttpClient;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ChatgptUtils {
    @Value("${openai.api-key}")
    private String apiKey;

    @Value("${openai.model}")
    private String model;

    @Value("${openai.base-url}")
    private String baseUrl;

    private OpenAiService openAiService;

    // The service is built on the library's own client and mapper, with only the base URL moved.
    @PostConstruct
    public void init() {
        // The 60-second timeout goes to the library's default client, which also carries the API
        // key on each request.
        OkHttpClient client = OpenAiService.defaultClient(apiKey, Duration.ofSeconds(60));
        OpenAiApi api = OpenAiService.defaultRetrofit(client, OpenAiService.defaultObjectMapper()).newBuilder().baseUrl(baseUrl).build().create(OpenAiApi.class);
        openAiService = new OpenAiService(api, client.dispatcher().executorService());
    }

    public List<String> createChatCompletion(String content) {
        // The request holds only this one user message, so no earlier turn of a conversation is
        // sent.
        ChatCompletionRequest request = ChatCompletionRequest.builder().model(model).messages(List.of(new ChatMessage(ChatMessageRole.USER.value(), content))).build();
        // Each returned choice gives one string, in the API's order, so a reply with two choices
        // becomes a list of two.
        return openAiService.createChatCompletion(request).getChoices().stream().map(choice -> choice.getMessage().getContent()).collect(Collectors.toList());
    }

    public List<String> createImage(String prompt) {
        // Only the prompt is set, so size, count and format are left unset. Each returned image
        // gives its URL.
        return openAiService.createImage(CreateImageRequest.builder().prompt(prompt).build()).getData().stream().map(Image::getUrl).collect(Collectors.toList());
    }
}
