/*
 * Stand-in for the OpenWeatherMap current-weather API that the app's weather screen reads
 * (setting openweather.url). It keeps the conditions of a few cities, by city id, and answers
 * GET /openweather/data/2.5/weather?id=...&appid=...&units=metric|imperial|standard in the API's
 * JSON form, converting the kept Celsius temperatures to the units asked for; an unknown city
 * answers 404 and a missing appid 401, as the API does. POST /openweather/cities with
 * {"id","name","country","lat","lon","temp","humidity","main","description"} adds a city or
 * changes its conditions.
 */
package net.misara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers in the current-weather JSON shape from kept cities, with several fields fixed or derived
 * rather than observed. Any non-empty appid is accepted, where the API rejects an invalid key with
 * 401. /openweather/cities is a control endpoint of this stub only.
 */
class OpenWeather {

    /** A city and its current conditions; temperatures in Celsius. */
    static class City {
        Integer id;
        String name;
        String country;
        double lat;
        double lon;
        double temp;
        int humidity;
        String main;
        String description;
        long updated;
    }

    private final Map<Integer, City> cities = new ConcurrentHashMap<>();

    OpenWeather() {
        keep(city(2193733, "Auckland", "NZ", -36.8485, 174.7633, 18.5, 72, "Clouds", "scattered clouds"));
        keep(city(2179537, "Wellington", "NZ", -41.2866, 174.7756, 14.0, 80, "Rain", "light rain"));
        keep(city(2192362, "Christchurch", "NZ", -43.5333, 172.6333, 12.0, 65, "Clear", "clear sky"));
        keep(city(2147714, "Sydney", "AU", -33.8679, 151.2073, 23.0, 60, "Clear", "clear sky"));
    }

    void mount(HttpServer server) {
        server.createContext("/openweather/data/2.5/weather", this::weather);
        server.createContext("/openweather/cities", this::cities);
    }

    private void weather(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        if (query.getOrDefault("appid", "").isEmpty()) {
            StubServer.send(exchange, 401, StubServer.JSON,
                    "{\"cod\":401,\"message\":\"Invalid API key.\"}");
            return;
        }
        City city;
        try {
            city = cities.get(Integer.parseInt(query.getOrDefault("id", "")));
        } catch (NumberFormatException e) {
            city = null;
        }
        if (city == null) {
            StubServer.send(exchange, 404, StubServer.JSON,
                    "{\"cod\":\"404\",\"message\":\"city not found\"}");
            return;
        }
        String units = query.getOrDefault("units", "standard");
        Map<String, Object> reply = new LinkedHashMap<>();
        Map<String, Object> coord = new LinkedHashMap<>();
        coord.put("lon", city.lon);
        coord.put("lat", city.lat);
        reply.put("coord", coord);
        Map<String, Object> weather = new LinkedHashMap<>();
        weather.put("id", code(city.main));
        weather.put("main", city.main);
        weather.put("description", city.description);
        weather.put("icon", icon(city.main));
        reply.put("weather", Collections.singletonList(weather));
        reply.put("base", "stations");
        Map<String, Object> main = new LinkedHashMap<>();
        main.put("temp", convert(city.temp, units));
        // feels_like is the temperature less 1.5 above 70% humidity and less 0.5 otherwise, e.g.
        // Wellington at 14.0 and 80% gives 12.5 metric.
        main.put("feels_like", convert(city.temp - (city.humidity > 70 ? 1.5 : 0.5), units));
        main.put("temp_min", convert(city.temp - 2, units));
        main.put("temp_max", convert(city.temp + 2, units));
        // Pressure, visibility, wind and sys.id are the same fixed values for every city.
        main.put("pressure", 1013);
        main.put("humidity", city.humidity);
        reply.put("main", main);
        reply.put("visibility", 10000);
        Map<String, Object> wind = new LinkedHashMap<>();
        wind.put("speed", 4.1);
        wind.put("deg", 220.0);
        reply.put("wind", wind);
        Map<String, Object> clouds = new LinkedHashMap<>();
        clouds.put("all", "Clouds".equals(city.main) ? 40 : "Rain".equals(city.main) ? 90 : 0);
        reply.put("clouds", clouds);
        reply.put("dt", city.updated);
        Map<String, Object> sys = new LinkedHashMap<>();
        sys.put("type", 1);
        sys.put("id", 7345);
        sys.put("country", city.country);
        long day = city.updated - city.updated % 86400;
        sys.put("sunrise", day + 18 * 3600);
        sys.put("sunset", day + 6 * 3600);
        reply.put("sys", sys);
        // The offset depends only on the country (13 hours for NZ, 11 otherwise), not on the city
        // or daylight saving as in the API.
        reply.put("timezone", "NZ".equals(city.country) ? 46800 : 39600);
        reply.put("id", city.id);
        reply.put("name", city.name);
        reply.put("cod", 200);
        StubServer.sendJson(exchange, reply);
    }

    private void cities(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StubServer.sendJson(exchange, cities.values());
            return;
        }
        City city;
        try {
            city = StubServer.GSON.fromJson(StubServer.readBody(exchange), City.class);
        } catch (RuntimeException e) {
            city = null;
        }
        if (city == null || city.id == null || city.id <= 0 || city.name == null) {
            StubServer.send(exchange, 400, "text/plain", "id and name are required");
            return;
        }
        if (city.main == null) {
            city.main = "Clear";
            city.description = "clear sky";
        }
        keep(city);
        StubServer.sendJson(exchange, city);
    }

    private void keep(City city) {
        city.updated = System.currentTimeMillis() / 1000;
        cities.put(city.id, city);
    }

    private static City city(int id, String name, String country, double lat, double lon, double temp,
                             int humidity, String main, String description) {
        City city = new City();
        city.id = id;
        city.name = name;
        city.country = country;
        city.lat = lat;
        city.lon = lon;
        city.temp = temp;
        city.humidity = humidity;
        city.main = main;
        city.description = description;
        return city;
    }

    private static double convert(double celsius, String units) {
        double value = "metric".equals(units) ? celsius
                : "imperial".equals(units) ? celsius * 9 / 5 + 32
                : celsius + 273.15;
        return Math.round(value * 100) / 100.0;
    }

    private static int code(String main) {
        return "Rain".equals(main) ? 500 : "Clouds".equals(main) ? 802 : "Snow".equals(main) ? 600 : 800;
    }

    private static String icon(String main) {
        return "Rain".equals(main) ? "10d" : "Clouds".equals(main) ? "03d" : "Snow".equals(main) ? "13d" : "01d";
    }
}
