/*
 * Caches weather data per city in d_open_weather. Reads select rows by city, while writes either
 * insert a new row or update an existing row by its id. The caller chooses between the two write
 * methods, for example by reading getOpenWeather first and calling the insert when it returns
 * null.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.merchant.model.OpenWeather;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

/**
 * When cityIds is null or empty, the list query has no WHERE and returns every cached city.
 * Otherwise it builds an IN list, so [1, 2] becomes "where city_id in (1, 2)". The single-city
 * read returns null when nothing matches. Because it returns one OpenWeather, MyBatis would throw
 * if a city had several rows. addOpenWeather does not supply id.
 */
@Repository
@Mapper
public interface OpenWeatherMapper {
    //get Open Weather
    @Select(
            "<script> select id, city_id, weather_info as weatherInfo, last_update as lastUpdate"
                    + " from d_open_weather"
                    + " <if test=\"cityIds != null and cityIds.size() > 0\">"
                    + "   where city_id in"
                    + "   <foreach item=\"item\" index=\"index\" collection=\"cityIds\""
                    + " open=\"(\" separator=\",\" close=\")\">"
                    + "     #{item}"
                    + "   </foreach>"
                    + " </if>"
                    + "</script>")
    List<OpenWeather> getOpenWeatherList(@Param("cityIds") List<Integer> cityIds);
    //get Open Weather
    @Select(
            "select id, city_id, weather_info as weatherInfo, last_update as lastUpdate"
            + " from d_open_weather"
            + " where city_id=#{cityId}")
    OpenWeather getOpenWeather(@Param("cityId") Integer cityId);
    //save Open Weather
    @Insert(
            "insert into d_open_weather("
            + "city_id, weather_info, last_update)"
            + " value(#{cityId}, #{weatherInfo}, #{lastUpdate})")
    int addOpenWeather(OpenWeather openWeather);
    //update Open Weather
    @Update(
            "update d_open_weather set "
            + "city_id=#{cityId}, weather_info=#{weatherInfo}, last_update=#{lastUpdate}"
            + " where id=#{id}")
    int updateOpenWeather(OpenWeather openWeather);


}
