/*
 * Holds one checked-address result as a serializable value object, with accessors, equals,
 * hashCode, toString, a builder and both constructors generated by Lombok.
 */
package net.misara.common.service.response;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The no-args constructor lets frameworks create an empty instance and fill it through setters.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class NzPostAddressCheckerAddressResponse implements Serializable {

    /**
     * Lombok keeps the capitalised field names in its accessors, giving getDPID and
     * setDeliverable, for example.
     */
    private Integer DPID;
    private String Deliverable;
    private String FullAddress;
    private Integer MatchScore;
    private String MatchedBoxBagType;
    private String MatchedCity;
    private String MatchedFloor;
    private String MatchedLobby;
    private String MatchedNumber;
    private String MatchedRoadName;
    private String MatchedRoadSuffixName;
    private String MatchedRoadTypeName;
    private String MatchedRuralDelivery;
    private String MatchedStreetAlpha;
    private String MatchedSuburb;
    private String MatchedUnit;
    private String Physical;
    private String SourceDesc;


}
