/*
 * Maps each identity-document kind to a numeric value and a string name, and finds a constant by
 * that value, returning null when no value matches.
 */
package net.misara.common.domain;

public enum CustomerVerificationType {

  NZ_DRIVER_LICENCE(1,"NZ_DRIVER_LICENCE"),
  NZ_PASSPORT(2,"NZ_PASSPORT"),
  CN_PASSPORT(3,"CN_PASSPORT"),
  CN_NATIONAL_ID(4,"CN_NATIONAL_ID"),
  OTHER_PASSPORT(5,"OTHER_PASSPORT");

  private int value;
  private String name;

  CustomerVerificationType(int value, String name){
    this.value = value;
    this.name = name;
  }
  public int getValue(){
    return this.value;
  }
  public String getName(){
    return this.name;
  }

  /**
   * Compares by unboxing the argument, so a null value throws NullPointerException;
   * getCustomerVerificationType(3) returns CN_PASSPORT.
   */
  public static CustomerVerificationType getCustomerVerificationType(Integer value){
    CustomerVerificationType[] verifications = CustomerVerificationType.values();
    for(int i=0; i<CustomerVerificationType.values().length; i++){
      if(verifications[i].value == value){
        return verifications[i];
      }
    }
    return null;
  }
}
