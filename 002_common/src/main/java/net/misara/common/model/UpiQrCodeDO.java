/*
 * Carries the stored record of one UPI QR-code payment. It holds the linked transaction id, the QR
 * payload and voucher number, two message ids and a createdOn string. For verification,
 * notification and refund it also holds a request string, a response string and a matching ...On
 * string. Apart from the int id, every field is a String. The class has no behaviour of its own:
 * it is either built empty and filled through setters, or built in one call through the
 * all-arguments constructor. It implements Serializable, and equals, hashCode and toString span
 * all sixteen fields.
 */
package net.misara.common.model;

import java.beans.ConstructorProperties;
import java.io.Serializable;

/**
 * Serializable with no explicit serialVersionUID, so the runtime derives one from the class
 * structure. Adding, removing or retyping a field changes that value and makes previously
 * serialized instances fail to deserialize.
 */
public class UpiQrCodeDO implements Serializable {
  /**
   * A primitive int, so an unset id reads as 0 rather than null. An empty object and one
   * explicitly given id 0 cannot be told apart by this field.
   */
  private int id;

  /**
   * Plain String linking the record to a transaction; it is not checked for presence or format
   * anywhere in this class.
   */
  private String transactionId;

  /**
   * The QR payload is stored and compared verbatim, so a difference in whitespace or letter case
   * makes two records unequal.
   */
  private String qrCodeData;
  private String qrCodeVoucherNumber;
  /**
   * Verification and notification keep separate message ids, so one record can carry the
   * identifiers of both exchanges at once.
   */
  private String verificationMessageId;
  private String notificationMessageId;
  /**
   * Request and response bodies are kept as whole strings. equals compares them character by
   * character, and toString prints them in full, so its output grows with their size.
   */
  private String verificationRequest;
  private String verificationResponse;
  /**
   * The ...On fields are plain Strings with no format enforced. Sorting or comparing them is text
   * comparison, and it matches chronological order only if every writer uses one fixed-width
   * format.
   */
  private String verifiedOn;
  private String notificationRequest;
  private String notificationResponse;
  private String notifiedOn;
  /**
   * The refund request, response and ...On strings mirror the verification and notification
   * groups. A null here is indistinguishable from an empty default, since no flag records whether
   * a refund step ran.
   */
  private String refundRequest;
  private String refundResponse;
  private String refundedOn;
  /**
   * Set only through the setter or the all-arguments constructor; nothing fills it automatically
   * when an object is created.
   */
  private String createdOn;

  public int getId() {
    return id;
  }

  public String getTransactionId() {
    return transactionId;
  }

  public String getQrCodeData() {
    return qrCodeData;
  }

  public String getQrCodeVoucherNumber() {
    return qrCodeVoucherNumber;
  }

  public String getVerificationMessageId() {
    return verificationMessageId;
  }

  public String getNotificationMessageId() {
    return notificationMessageId;
  }

  public String getVerificationRequest() {
    return verificationRequest;
  }

  public String getVerificationResponse() {
    return verificationResponse;
  }

  public String getVerifiedOn() {
    return verifiedOn;
  }

  public String getNotificationRequest() {
    return notificationRequest;
  }

  public String getNotificationResponse() {
    return notificationResponse;
  }

  public String getNotifiedOn() {
    return notifiedOn;
  }

  public String getRefundRequest() {
    return refundRequest;
  }

  public String getRefundResponse() {
    return refundResponse;
  }

  public String getRefundedOn() {
    return refundedOn;
  }

  public String getCreatedOn() {
    return createdOn;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setTransactionId(String transactionId) {
    this.transactionId = transactionId;
  }

  public void setQrCodeData(String qrCodeData) {
    this.qrCodeData = qrCodeData;
  }

  public void setQrCodeVoucherNumber(String qrCodeVoucherNumber) {
    this.qrCodeVoucherNumber = qrCodeVoucherNumber;
  }

  public void setVerificationMessageId(String verificationMessageId) {
    this.verificationMessageId = verificationMessageId;
  }

  public void setNotificationMessageId(String notificationMessageId) {
    this.notificationMessageId = notificationMessageId;
  }

  public void setVerificationRequest(String verificationRequest) {
    this.verificationRequest = verificationRequest;
  }

  public void setVerificationResponse(String verificationResponse) {
    this.verificationResponse = verificationResponse;
  }

  public void setVerifiedOn(String verifiedOn) {
    this.verifiedOn = verifiedOn;
  }

  public void setNotificationRequest(String notificationRequest) {
    this.notificationRequest = notificationRequest;
  }

  public void setNotificationResponse(String notificationResponse) {
    this.notificationResponse = notificationResponse;
  }

  public void setNotifiedOn(String notifiedOn) {
    this.notifiedOn = notifiedOn;
  }

  public void setRefundRequest(String refundRequest) {
    this.refundRequest = refundRequest;
  }

  public void setRefundResponse(String refundResponse) {
    this.refundResponse = refundResponse;
  }

  public void setRefundedOn(String refundedOn) {
    this.refundedOn = refundedOn;
  }

  public void setCreatedOn(String createdOn) {
    this.createdOn = createdOn;
  }

  @Override
  public boolean equals(final Object o) {
    // The method opens with a same-reference shortcut and a type check; together they handle null
    // and foreign types before the cast.
    if (o == this) return true;
    if (!(o instanceof UpiQrCodeDO)) return false;
    final UpiQrCodeDO other = (UpiQrCodeDO) o;
    // canEqual is asked of the other object, so a subclass that narrows canEqual makes equality
    // fail symmetrically.
    if (!other.canEqual((Object) this)) return false;
    // The primitive id is checked first with !=. The order of the checks changes only how early a
    // mismatch returns, never the outcome.
    if (this.getId() != other.getId()) return false;
    final Object this$transactionId = this.getTransactionId();
    final Object other$transactionId = other.getTransactionId();
    // Every String comparison is null-safe: two nulls match, but null against any value, even an
    // empty string, does not.
    if (this$transactionId == null ? other$transactionId != null : !this$transactionId.equals(other$transactionId))
      return false;
    final Object this$qrCodeData = this.getQrCodeData();
    final Object other$qrCodeData = other.getQrCodeData();
    if (this$qrCodeData == null ? other$qrCodeData != null : !this$qrCodeData.equals(other$qrCodeData))
      return false;
    final Object this$qrCodeVoucherNumber = this.getQrCodeVoucherNumber();
    final Object other$qrCodeVoucherNumber = other.getQrCodeVoucherNumber();
    if (this$qrCodeVoucherNumber == null ? other$qrCodeVoucherNumber != null : !this$qrCodeVoucherNumber.equals(other$qrCodeVoucherNumber))
      return false;
    final Object this$verificationMessageId = this.getVerificationMessageId();
    final Object other$verificationMessageId = other.getVerificationMessageId();
    if (this$verificationMessageId == null ? other$verificationMessageId != null : !this$verificationMessageId.equals(other$verificationMessageId))
      return false;
    final Object this$notificationMessageId = this.getNotificationMessageId();
    final Object other$notificationMessageId = other.getNotificationMessageId();
    if (this$notificationMessageId == null ? other$notificationMessageId != null : !this$notificationMessageId.equals(other$notificationMessageId))
      return false;
    final Object this$verificationRequest = this.getVerificationRequest();
    final Object other$verificationRequest = other.getVerificationRequest();
    if (this$verificationRequest == null ? other$verificationRequest != null : !this$verificationRequest.equals(other$verificationRequest))
      return false;
    final Object this$verificationResponse = this.getVerificationResponse();
    final Object other$verificationResponse = other.getVerificationResponse();
    if (this$verificationResponse == null ? other$verificationResponse != null : !this$verificationResponse.equals(other$verificationResponse))
      return false;
    final Object this$verifiedOn = this.getVerifiedOn();
    final Object other$verifiedOn = other.getVerifiedOn();
    if (this$verifiedOn == null ? other$verifiedOn != null : !this$verifiedOn.equals(other$verifiedOn))
      return false;
    final Object this$notificationRequest = this.getNotificationRequest();
    final Object other$notificationRequest = other.getNotificationRequest();
    if (this$notificationRequest == null ? other$notificationRequest != null : !this$notificationRequest.equals(other$notificationRequest))
      return false;
    final Object this$notificationResponse = this.getNotificationResponse();
    final Object other$notificationResponse = other.getNotificationResponse();
    if (this$notificationResponse == null ? other$notificationResponse != null : !this$notificationResponse.equals(other$notificationResponse))
      return false;
    final Object this$notifiedOn = this.getNotifiedOn();
    final Object other$notifiedOn = other.getNotifiedOn();
    if (this$notifiedOn == null ? other$notifiedOn != null : !this$notifiedOn.equals(other$notifiedOn))
      return false;
    final Object this$refundRequest = this.getRefundRequest();
    final Object other$refundRequest = other.getRefundRequest();
    if (this$refundRequest == null ? other$refundRequest != null : !this$refundRequest.equals(other$refundRequest))
      return false;
    final Object this$refundResponse = this.getRefundResponse();
    final Object other$refundResponse = other.getRefundResponse();
    if (this$refundResponse == null ? other$refundResponse != null : !this$refundResponse.equals(other$refundResponse))
      return false;
    final Object this$refundedOn = this.getRefundedOn();
    final Object other$refundedOn = other.getRefundedOn();
    if (this$refundedOn == null ? other$refundedOn != null : !this$refundedOn.equals(other$refundedOn))
      return false;
    final Object this$createdOn = this.getCreatedOn();
    final Object other$createdOn = other.getCreatedOn();
    if (this$createdOn == null ? other$createdOn != null : !this$createdOn.equals(other$createdOn))
      return false;
    // All sixteen fields matched, including the long request and response texts.
    return true;
  }

  /**
   * canEqual works with equals above: a subclass with extra state overrides it to refuse
   * comparison with a plain UpiQrCodeDO.
   */
  protected boolean canEqual(final Object other) {
    return other instanceof UpiQrCodeDO;
  }

  @Override
  public int hashCode() {
    // The hash folds the fields in declaration order: multiply by 59, then add the id directly or
    // each String's hash (43 for null). With id 7 and every String null: 1*59+7 = 66, then
    // 66*59+43 = 3937, and so on, wrapping on int overflow. Because equals uses the same sixteen
    // fields, equal records always share a hash.
    final int PRIME = 59;
    int result = 1;
    result = result * PRIME + this.getId();
    final Object $transactionId = this.getTransactionId();
    result = result * PRIME + ($transactionId == null ? 43 : $transactionId.hashCode());
    final Object $qrCodeData = this.getQrCodeData();
    result = result * PRIME + ($qrCodeData == null ? 43 : $qrCodeData.hashCode());
    final Object $qrCodeVoucherNumber = this.getQrCodeVoucherNumber();
    result = result * PRIME + ($qrCodeVoucherNumber == null ? 43 : $qrCodeVoucherNumber.hashCode());
    final Object $verificationMessageId = this.getVerificationMessageId();
    result = result * PRIME + ($verificationMessageId == null ? 43 : $verificationMessageId.hashCode());
    final Object $notificationMessageId = this.getNotificationMessageId();
    result = result * PRIME + ($notificationMessageId == null ? 43 : $notificationMessageId.hashCode());
    final Object $verificationRequest = this.getVerificationRequest();
    result = result * PRIME + ($verificationRequest == null ? 43 : $verificationRequest.hashCode());
    final Object $verificationResponse = this.getVerificationResponse();
    result = result * PRIME + ($verificationResponse == null ? 43 : $verificationResponse.hashCode());
    final Object $verifiedOn = this.getVerifiedOn();
    result = result * PRIME + ($verifiedOn == null ? 43 : $verifiedOn.hashCode());
    final Object $notificationRequest = this.getNotificationRequest();
    result = result * PRIME + ($notificationRequest == null ? 43 : $notificationRequest.hashCode());
    final Object $notificationResponse = this.getNotificationResponse();
    result = result * PRIME + ($notificationResponse == null ? 43 : $notificationResponse.hashCode());
    final Object $notifiedOn = this.getNotifiedOn();
    result = result * PRIME + ($notifiedOn == null ? 43 : $notifiedOn.hashCode());
    final Object $refundRequest = this.getRefundRequest();
    result = result * PRIME + ($refundRequest == null ? 43 : $refundRequest.hashCode());
    final Object $refundResponse = this.getRefundResponse();
    result = result * PRIME + ($refundResponse == null ? 43 : $refundResponse.hashCode());
    final Object $refundedOn = this.getRefundedOn();
    result = result * PRIME + ($refundedOn == null ? 43 : $refundedOn.hashCode());
    final Object $createdOn = this.getCreatedOn();
    result = result * PRIME + ($createdOn == null ? 43 : $createdOn.hashCode());
    return result;
  }

  @Override
  public String toString() {
    // Emits all sixteen fields in declaration order, with nulls shown as "null" and request and
    // response bodies printed whole.
    return "UpiQrCodeDO(id=" + this.getId() + ", transactionId=" + this.getTransactionId() + ", qrCodeData=" + this.getQrCodeData() + ", qrCodeVoucherNumber=" + this.getQrCodeVoucherNumber() + ", verificationMessageId=" + this.getVerificationMessageId() + ", notificationMessageId=" + this.getNotificationMessageId() + ", verificationRequest=" + this.getVerificationRequest() + ", verificationResponse=" + this.getVerificationResponse() + ", verifiedOn=" + this.getVerifiedOn() + ", notificationRequest=" + this.getNotificationRequest() + ", notificationResponse=" + this.getNotificationResponse() + ", notifiedOn=" + this.getNotifiedOn() + ", refundRequest=" + this.getRefundRequest() + ", refundResponse=" + this.getRefundResponse() + ", refundedOn=" + this.getRefundedOn() + ", createdOn=" + this.getCreatedOn() + ")";
  }

  /**
   * Leaves id at 0 and every String null. Two instances built this way are equal and share a hash.
   * Tools that create an object first and call setters afterwards rely on this form.
   */
  public UpiQrCodeDO() {
  }

  @ConstructorProperties({"id", "transactionId", "qrCodeData", "qrCodeVoucherNumber", "verificationMessageId", "notificationMessageId", "verificationRequest", "verificationResponse", "verifiedOn", "notificationRequest", "notificationResponse", "notifiedOn", "refundRequest", "refundResponse", "refundedOn", "createdOn"})
  public UpiQrCodeDO(final int id, final String transactionId, final String qrCodeData, final String qrCodeVoucherNumber, final String verificationMessageId, final String notificationMessageId, final String verificationRequest, final String verificationResponse, final String verifiedOn, final String notificationRequest, final String notificationResponse, final String notifiedOn, final String refundRequest, final String refundResponse, final String refundedOn, final String createdOn) {
    // Each argument is stored exactly as passed, nulls included, with no checks or copying.
    this.id = id;
    this.transactionId = transactionId;
    this.qrCodeData = qrCodeData;
    this.qrCodeVoucherNumber = qrCodeVoucherNumber;
    this.verificationMessageId = verificationMessageId;
    this.notificationMessageId = notificationMessageId;
    this.verificationRequest = verificationRequest;
    this.verificationResponse = verificationResponse;
    this.verifiedOn = verifiedOn;
    this.notificationRequest = notificationRequest;
    this.notificationResponse = notificationResponse;
    this.notifiedOn = notifiedOn;
    this.refundRequest = refundRequest;
    this.refundResponse = refundResponse;
    this.refundedOn = refundedOn;
    this.createdOn = createdOn;
  }
}
