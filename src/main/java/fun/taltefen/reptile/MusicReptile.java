/*
 * Looks a keyword up through the music site's JSON web search and turns the first hit into a map
 * of id, title and artists. getSongUrl then forms that song's media URL from the id, so the songId
 * from getSongId is what it expects. Both methods build on the configured base URL.
 */
package fun.taltefen.reptile;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Searches the music site's web search and builds its playable song URLs.
 */
@Component
public class MusicReptile {
    @Value("${music.url}")
    private String url;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * This RestTemplate belongs to this bean alone, and the test binds a mock server to it by this
     * field's name.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    // The first song found: its id, its name as title, and its artists' names as description.
    @SneakyThrows
    public Map<String, Object> getSongId(String keyword) {
        // The keyword fills a URI template variable, so it is encoded rather than pasted into the
        // query.
        String body = restTemplate.getForObject(url + "/api/search/get/web?s={keyword}&type=1", String.class, keyword);
        // path() gives a missing node instead of null for an absent key, so only get(0) can give
        // null, when no song is found. The lines below then throw a NullPointerException.
        JsonNode song = objectMapper.readTree(body).path("result").path("songs").get(0);
        Map<String, Object> map = new HashMap<>();
        map.put("songId", song.get("id").asInt());
        map.put("title", song.get("name").asText());
        // Artist names are joined with "/", so artists A and B give "A/B".
        map.put("description", StreamSupport.stream(song.get("artists").spliterator(), false).map(artist -> artist.get("name").asText()).collect(Collectors.joining("/")));
        return map;
    }

    public String getSongUrl(Integer songId) {
        return url + "/song/media/outer/url?id=" + songId + ".mp3";
    }
}
