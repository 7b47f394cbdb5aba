/*
 * A mutable bean pairing a primitive int id with a gateway name, whose value-based equals and
 * hashCode use both fields.
 */
package net.misara.common.model;

public class SimplePaymentGateway {
  private int id;
  private String gateway;

  public int getId() {
    return id;
  }

  public String getGateway() {
    return gateway;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setGateway(String gateway) {
    this.gateway = gateway;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof SimplePaymentGateway)) return false;
    final SimplePaymentGateway other = (SimplePaymentGateway) o;
    if (!other.canEqual((Object) this)) return false;
    // The primitive id is compared with != before the null-safe gateway check.
    if (this.getId() != other.getId()) return false;
    final Object this$gateway = this.getGateway();
    final Object other$gateway = other.getGateway();
    if (this$gateway == null ? other$gateway != null : !this$gateway.equals(other$gateway)) return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof SimplePaymentGateway;
  }

  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    // The id is added to the hash directly. With id 0 and gateway null: 1*59+0 = 59, then 59*59+43
    // = 3524.
    result = result * PRIME + this.getId();
    final Object $gateway = this.getGateway();
    result = result * PRIME + ($gateway == null ? 43 : $gateway.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "SimplePaymentGateway(id=" + this.getId() + ", gateway=" + this.getGateway() + ")";
  }
}
