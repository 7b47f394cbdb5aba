/*
 * Nested static classes mirror the reply's nested JSON objects, and weather is a list because the
 * reply carries an array there; every number is a boxed type, so a field missing from the reply
 * stays null.
 */
package net.misara.merchant.model;

import java.util.List;

import lombok.Data;

/**
 * The current-weather reply of the OpenWeatherMap API (read with Gson, so field names follow the
 * reply's JSON names). id is the city id.
 */
@Data
public class OpenWeatherJson {

    private Coord coord;
    private List<Weather> weather;
    private String base;
    private Main main;
    private Integer visibility;
    private Wind wind;
    private Clouds clouds;
    /**
     * Unix time in seconds, as are sunrise and sunset.
     */
    private Long dt;
    private Sys sys;
    private Integer timezone;
    private Integer id;
    private String name;
    private Integer cod;

    @Data
    public static class Coord {
        private Double lon;
        private Double lat;
    }

    @Data
    public static class Weather {
        private Integer id;
        private String main;
        private String description;
        private String icon;
    }

    @Data
    public static class Main {
        private Double temp;
        /**
         * The underscored names match the JSON keys, so Gson binds them without a naming policy.
         */
        private Double feels_like;
        private Double temp_min;
        private Double temp_max;
        private Integer pressure;
        private Integer humidity;
    }

    @Data
    public static class Wind {
        private Double speed;
        private Double deg;
    }

    @Data
    public static class Clouds {
        /**
         * The cloud cover in percent.
         */
        private Integer all;
    }

    @Data
    public static class Sys {
        private Integer type;
        private Integer id;
        private String country;
        private Long sunrise;
        private Long sunset;
    }
}
