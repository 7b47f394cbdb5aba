/*
 * Plain data holder for a merchant record. Lombok generates accessors, equals, hashCode, toString,
 * a builder, and both no-argument and all-field constructors. Implementing Serializable lets
 * instances pass through Java serialization.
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
public class Business implements Serializable {
  /**
   * Each field uses a wrapper or String type, so an unset value stays null, whether the object
   * comes from the builder or the no-argument constructor.
   */
  private Integer id;
  private String walletId;
  private Integer type;
  private String businessName;
  private String businessNameCN;
  private String logo;
  private String phone;
  private String address;
  private String featureImage;
  private String description;
  private Double points;
  private String tags;
  private String paymentMethods;
  private String openTime;
  private String closeTime;
  private Integer sortNumber;
  private Boolean featured;
  private Boolean enabled;
  private String created;
  private String updated;
}
