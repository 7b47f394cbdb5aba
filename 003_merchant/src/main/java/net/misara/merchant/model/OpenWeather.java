/*
 * Plain serializable record tying a city id to weather text and a last-update string; Lombok
 * supplies accessors, equality, builder and both constructors.
 */
package net.misara.merchant.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpenWeather implements Serializable {

    private Integer id;

    private Integer cityId;

    private String weatherInfo;

    private String lastUpdate;

}
