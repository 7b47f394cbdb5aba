/*
 * Returns current weather for a numeric city id, backed by a per-city database cache. The handler
 * reads the cached row through OpenWeatherMapper and returns it directly when its stored JSON
 * parses and its last update is under updateIntervalInMin minutes old, measured by getMinDiff.
 * Otherwise getOpenWeatherJsonViaApi fetches fresh JSON through createGetCall, and the row is
 * updated, or inserted when none existed. When a fetch fails, the response carries
 * APP_OPEN_WEATHER_GET_FAILURE under HTTP 200 and the cache is left unchanged.
 */
package net.misara.merchant.controller.weather;

import com.google.gson.Gson;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import net.misara.common.domain.ResCode;
import net.misara.common.util.UTCTime;
import net.misara.merchant.controller.weather.response.OpenWeatherInfoResponse;
import net.misara.merchant.model.OpenWeather;
import net.misara.merchant.model.OpenWeatherJson;
import net.misara.merchant.repository.OpenWeatherMapper;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping({"/org/app", "/ewallet"})
public class WeatherController {

    @Autowired
    OpenWeatherMapper openWeatherMapper;

    private static final Logger logger = LoggerFactory.getLogger(WeatherController.class);
    @Value("${openweather.url}")
    private String openWeatherCurrentUrl;
    private static final String openWeatherKey = "YOUR_OPENWEATHER_APP_ID";
    // Cache lifetime in minutes, compared against whole minutes truncated by getMinDiff.
    private static final long updateIntervalInMin = 20;
    // Both objects are static and shared by every request; OkHttpClient is built to be reused
    // across calls.
    private static final OkHttpClient client = new OkHttpClient();
    private static final Gson gson = new Gson();


    @GetMapping(value = "/weather/{cityId}", produces = "application/json;charset=UTF-8")
    public ResponseEntity<?> getOpenWeatherInfo(@PathVariable(value = "cityId", required = true) String cityId) {
        // Non-numeric ids become 0, so they and non-positive ids get a 404 with no body.
        Integer intCityId;
        try {
            intCityId = Integer.parseInt(cityId);
        } catch (Exception e) {
            intCityId = 0;
        }
        if (intCityId <= 0) {
            return ResponseEntity.notFound().build();
        }
        OpenWeatherInfoResponse weatherResponse = new OpenWeatherInfoResponse();
        OpenWeather openWeatherDb = openWeatherMapper.getOpenWeather(intCityId);
        if (openWeatherDb != null) {
            boolean shouldUpdate = true;
            // Gson parses an empty stored value to null, which forces a refresh even if the row is
            // recent.
            OpenWeatherJson openWeatherJsonDb = gson.fromJson(openWeatherDb.getWeatherInfo(), OpenWeatherJson.class);
            // cached weather is reused while it is younger than the update interval
            if (!StringUtils.isEmpty(openWeatherDb.getLastUpdate()) && openWeatherJsonDb != null) {
                // Last update 10:00:00 and now 10:19:59 give 19 minutes, so the cache is served;
                // at 10:20:00 the result is 20 and a refresh follows. An unparseable lastUpdate
                // makes getMinDiff throw here, and this method does not catch it.
                long diff = getMinDiff(openWeatherDb.getLastUpdate(), UTCTime.getUTCTime());
                if (diff < updateIntervalInMin) {
                    shouldUpdate = false;
                }
            }

            if (!shouldUpdate) {
                weatherResponse.setWeather(openWeatherJsonDb);
                weatherResponse.setLastUpdate(openWeatherDb.getLastUpdate());
                return new ResponseEntity(weatherResponse, HttpStatus.OK);
            } else {
                // On this path a failed fetch returns only the failure code, not the older cached
                // weather.
                String openWeatherJsonResult = getOpenWeatherJsonViaApi(intCityId);
                OpenWeatherJson openWeather = gson.fromJson(openWeatherJsonResult, OpenWeatherJson.class);

                if (openWeather != null) {
                    openWeatherDb.setWeatherInfo(openWeatherJsonResult);
                    openWeatherDb.setLastUpdate(UTCTime.getUTCTime());
                    openWeatherMapper.updateOpenWeather(openWeatherDb);

                    weatherResponse.setWeather(openWeather);
                    weatherResponse.setLastUpdate(openWeatherDb.getLastUpdate());
                    return new ResponseEntity(weatherResponse, HttpStatus.OK);
                } else {
                    weatherResponse.setCode(ResCode.APP_OPEN_WEATHER_GET_FAILURE);
                    return new ResponseEntity(weatherResponse, HttpStatus.OK);
                }
            }
        } else {
            String openWeatherJsonResult = getOpenWeatherJsonViaApi(intCityId);
            OpenWeatherJson openWeather = gson.fromJson(openWeatherJsonResult, OpenWeatherJson.class);
            if (openWeather != null) {
                OpenWeather openWeatherToAdd = new OpenWeather();
                // The new row's city id comes from the id in the returned JSON, not from the path
                // value.
                openWeatherToAdd.setCityId(openWeather.getId());
                openWeatherToAdd.setWeatherInfo(openWeatherJsonResult);
                openWeatherToAdd.setLastUpdate(UTCTime.getUTCTime());
                openWeatherMapper.addOpenWeather(openWeatherToAdd);

                weatherResponse.setWeather(openWeather);
                // A second clock read, so this value can differ slightly from the lastUpdate just
                // stored.
                weatherResponse.setLastUpdate(UTCTime.getUTCTime());
                return new ResponseEntity(weatherResponse, HttpStatus.OK);
            } else {
                weatherResponse.setCode(ResCode.APP_OPEN_WEATHER_GET_FAILURE);
                return new ResponseEntity(weatherResponse, HttpStatus.OK);
            }
        }
    }


    // Returns the raw response body, or "" on a non-2xx status or any exception. Because
    // createGetCall runs in the resource expression, its exceptions are caught here too. Gson
    // turns "" into null, which callers treat as failure.
    private String getOpenWeatherJsonViaApi(Integer cityId) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("id", cityId.toString());
        parameters.put("appid", openWeatherKey);
        parameters.put("units", "metric");

        String resultJson = "";
        // The body is read inside the block because try-with-resources closes the response
        // afterwards.
        try (Response response = createGetCall(openWeatherCurrentUrl, parameters).execute()) {
            if (response.isSuccessful()) {
                resultJson = response.body().string();
            }
        } catch (Exception ex) {

        }

        return resultJson;
    }


    // HttpUrl.parse returns null for an unparsable URL, and newBuilder then throws.
    // addQueryParameter percent-encodes each value, and HashMap iteration leaves the order of
    // parameters unspecified.
    private static Call createGetCall(String url, Map<String, String> params) {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        Request request = new Request.Builder().url(urlBuilder.build().toString())
                .build();
        return client.newCall(request);
    }


    // Both strings must match the pattern below, or parse throws DateTimeParseException. toMinutes
    // truncates toward zero, and an earlier value that is after the later one gives a negative
    // result, which the caller treats as fresh.
    private long getMinDiff(String earlierDate, String laterDate) {
        DateTimeFormatter formatter =  DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        LocalDateTime earlier = LocalDateTime.parse(earlierDate, formatter);
        LocalDateTime later = LocalDateTime.parse(laterDate, formatter);

        Duration duration = Duration.between(earlier, later);
        return duration.toMinutes();
    }
}
