/*
 * Holds the fields of a unified order with snake_case names, plain accessors, and value-based
 * equals, hashCode and toString. fieldsToMap reads the declared fields by reflection and turns
 * every populated one into a string keyed by its Java field name, skipping nulls and empty
 * strings. Because the keys come straight from the field names, renaming a field changes the key
 * that appears in the map. equals and canEqual work together so that a subclass overriding
 * canEqual can refuse equality in both directions, and hashCode mixes the same eighteen fields
 * that equals compares, so equal objects always hash alike.
 */
package net.misara.merchant.controller.payment.schema;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class UnifiedOrderData {

    /**
     * Each field name doubles as its key in fieldsToMap, so renaming it renames the emitted key;
     * declaration order has no effect on the resulting HashMap.
     */
    private String order_id;
    private String nonce;
    private String payment_method;
    /**
     * fieldsToMap writes this with String.valueOf, which is BigDecimal.toString and keeps the
     * scale, so 12.50 becomes "12.50" and new BigDecimal("1E+3") becomes "1E+3".
     */
    private BigDecimal amount;
    private BigDecimal amount_cny;
    private String currency;
    private String product_name;
    /**
     * Not a String, so fieldsToMap converts it with String.valueOf, turning 42 into "42"; a null
     * value is left out of the map.
     */
    private Integer organisation_id;
    private String organisation_name;
    private String user_id;
    private String user_name;
    private String wallet_id;
    private String wallet_name;
    private String qr_code;
    private String qr_code_url;
    /**
     * Kept as a String, so fieldsToMap leaves it out when it is empty as well as when it is null.
     */
    private String currency_rate;
    private String merchant_reference;
    /**
     * Treated like every other field: it goes into fieldsToMap when non-empty and takes part in
     * equals, hashCode and toString.
     */
    private String signature;


    /**
     * Builds a map from field name to string value. String fields are kept only if non-empty,
     * other types are stringified with String.valueOf, and null fields of any type are omitted, so
     * an all-null object gives an empty map.
     */
    public Map<String, String> fieldsToMap()  {
        Map<String, String> fieldsMap = new HashMap<String, String>();
        // this.getClass() is the runtime class and getDeclaredFields returns only that class's own
        // fields, in no guaranteed order; reading the private fields works without setAccessible
        // because the reading code sits in the declaring class.
        Field[] fields = this.getClass().getDeclaredFields();
        try {
            for (Field f : fields) {
                // A null field is skipped before any type check, so a null BigDecimal or Integer
                // produces no entry rather than the text "null".
                if (f.get(this) != null) {
                    String type = f.getGenericType().toString();
                    // The type test is a substring match on the type's text: "class
                    // java.lang.String" matches, while "class java.math.BigDecimal" and "class
                    // java.lang.Integer" do not and fall to the else branch.
                    if (type.indexOf("String") >= 0) {
                        String ss = (String) f.get(this);
                        // Only the empty string is dropped; a value of spaces such as " " is still
                        // put into the map.
                        if (ss != null && !ss.isEmpty()) {
                            fieldsMap.put(f.getName(), ss);
                        }
                    } else {
                        fieldsMap.put(f.getName(), String.valueOf(f.get(this)));
                    }
                }
            }
            // The result is a HashMap, so iteration order is unspecified; anything that needs the
            // entries in a fixed order has to sort the keys itself.
            return fieldsMap;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Getters keep the snake_case names, so bean introspection sees properties named order_id,
     * nonce and so on, matching the fieldsToMap keys.
     */
    public String getOrder_id() {
        return order_id;
    }

    public String getNonce() {
        return nonce;
    }

    public String getPayment_method() {
        return payment_method;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getAmount_cny() {
        return amount_cny;
    }

    public String getCurrency() {
        return currency;
    }

    public String getProduct_name() {
        return product_name;
    }

    public Integer getOrganisation_id() {
        return organisation_id;
    }

    public String getOrganisation_name() {
        return organisation_name;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getWallet_id() {
        return wallet_id;
    }

    public String getWallet_name() {
        return wallet_name;
    }

    public String getQr_code() {
        return qr_code;
    }

    public String getQr_code_url() {
        return qr_code_url;
    }

    public String getCurrency_rate() {
        return currency_rate;
    }

    public String getMerchant_reference() {
        return merchant_reference;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Setters assign without any checks; empty strings and nulls are stored as given and only
     * filtered later by fieldsToMap.
     */
    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setPayment_method(String payment_method) {
        this.payment_method = payment_method;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setAmount_cny(BigDecimal amount_cny) {
        this.amount_cny = amount_cny;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public void setOrganisation_id(Integer organisation_id) {
        this.organisation_id = organisation_id;
    }

    public void setOrganisation_name(String organisation_name) {
        this.organisation_name = organisation_name;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public void setWallet_id(String wallet_id) {
        this.wallet_id = wallet_id;
    }

    public void setWallet_name(String wallet_name) {
        this.wallet_name = wallet_name;
    }

    public void setQr_code(String qr_code) {
        this.qr_code = qr_code;
    }

    public void setQr_code_url(String qr_code_url) {
        this.qr_code_url = qr_code_url;
    }

    public void setCurrency_rate(String currency_rate) {
        this.currency_rate = currency_rate;
    }

    public void setMerchant_reference(String merchant_reference) {
        this.merchant_reference = merchant_reference;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Compares all eighteen fields in declaration order with null-safe equality (two nulls count
     * as equal) and returns false at the first mismatch.
     */
    @java.lang.Override
    public boolean equals(final java.lang.Object o) {
        if (o == this) return true;
        if (!(o instanceof UnifiedOrderData)) return false;
        final UnifiedOrderData other = (UnifiedOrderData) o;
        // Asking the other object whether it accepts this one keeps equals symmetric when a
        // subclass narrows canEqual.
        if (!other.canEqual((java.lang.Object) this)) return false;
        final java.lang.Object this$order_id = this.getOrder_id();
        final java.lang.Object other$order_id = other.getOrder_id();
        if (this$order_id == null ? other$order_id != null : !this$order_id.equals(other$order_id)) return false;
        final java.lang.Object this$nonce = this.getNonce();
        final java.lang.Object other$nonce = other.getNonce();
        if (this$nonce == null ? other$nonce != null : !this$nonce.equals(other$nonce)) return false;
        final java.lang.Object this$payment_method = this.getPayment_method();
        final java.lang.Object other$payment_method = other.getPayment_method();
        if (this$payment_method == null ? other$payment_method != null : !this$payment_method.equals(other$payment_method))
            return false;
        final java.lang.Object this$amount = this.getAmount();
        final java.lang.Object other$amount = other.getAmount();
        // BigDecimal equality includes scale, so an amount of 1.0 does not equal 1.00 here, and
        // their hash codes also differ.
        if (this$amount == null ? other$amount != null : !this$amount.equals(other$amount)) return false;
        final java.lang.Object this$amount_cny = this.getAmount_cny();
        final java.lang.Object other$amount_cny = other.getAmount_cny();
        if (this$amount_cny == null ? other$amount_cny != null : !this$amount_cny.equals(other$amount_cny))
            return false;
        final java.lang.Object this$currency = this.getCurrency();
        final java.lang.Object other$currency = other.getCurrency();
        if (this$currency == null ? other$currency != null : !this$currency.equals(other$currency)) return false;
        final java.lang.Object this$product_name = this.getProduct_name();
        final java.lang.Object other$product_name = other.getProduct_name();
        if (this$product_name == null ? other$product_name != null : !this$product_name.equals(other$product_name))
            return false;
        final java.lang.Object this$organisation_id = this.getOrganisation_id();
        final java.lang.Object other$organisation_id = other.getOrganisation_id();
        if (this$organisation_id == null ? other$organisation_id != null : !this$organisation_id.equals(other$organisation_id))
            return false;
        final java.lang.Object this$organisation_name = this.getOrganisation_name();
        final java.lang.Object other$organisation_name = other.getOrganisation_name();
        if (this$organisation_name == null ? other$organisation_name != null : !this$organisation_name.equals(other$organisation_name))
            return false;
        final java.lang.Object this$user_id = this.getUser_id();
        final java.lang.Object other$user_id = other.getUser_id();
        if (this$user_id == null ? other$user_id != null : !this$user_id.equals(other$user_id)) return false;
        final java.lang.Object this$user_name = this.getUser_name();
        final java.lang.Object other$user_name = other.getUser_name();
        if (this$user_name == null ? other$user_name != null : !this$user_name.equals(other$user_name)) return false;
        final java.lang.Object this$wallet_id = this.getWallet_id();
        final java.lang.Object other$wallet_id = other.getWallet_id();
        if (this$wallet_id == null ? other$wallet_id != null : !this$wallet_id.equals(other$wallet_id)) return false;
        final java.lang.Object this$wallet_name = this.getWallet_name();
        final java.lang.Object other$wallet_name = other.getWallet_name();
        if (this$wallet_name == null ? other$wallet_name != null : !this$wallet_name.equals(other$wallet_name))
            return false;
        final java.lang.Object this$qr_code = this.getQr_code();
        final java.lang.Object other$qr_code = other.getQr_code();
        if (this$qr_code == null ? other$qr_code != null : !this$qr_code.equals(other$qr_code)) return false;
        final java.lang.Object this$qr_code_url = this.getQr_code_url();
        final java.lang.Object other$qr_code_url = other.getQr_code_url();
        if (this$qr_code_url == null ? other$qr_code_url != null : !this$qr_code_url.equals(other$qr_code_url))
            return false;
        final java.lang.Object this$currency_rate = this.getCurrency_rate();
        final java.lang.Object other$currency_rate = other.getCurrency_rate();
        if (this$currency_rate == null ? other$currency_rate != null : !this$currency_rate.equals(other$currency_rate))
            return false;
        final java.lang.Object this$merchant_reference = this.getMerchant_reference();
        final java.lang.Object other$merchant_reference = other.getMerchant_reference();
        if (this$merchant_reference == null ? other$merchant_reference != null : !this$merchant_reference.equals(other$merchant_reference))
            return false;
        final java.lang.Object this$signature = this.getSignature();
        final java.lang.Object other$signature = other.getSignature();
        if (this$signature == null ? other$signature != null : !this$signature.equals(other$signature)) return false;
        return true;
    }

    /**
     * Subclasses that add state can override this to return false for plain UnifiedOrderData
     * instances, so such objects never compare equal to a base instance.
     */
    protected boolean canEqual(final java.lang.Object other) {
        return other instanceof UnifiedOrderData;
    }

    @java.lang.Override
    public int hashCode() {
        // Starting from 1, each field adds to result times 59 either its own hash or 43 for null,
        // with int overflow wrapping. For example, the first two null fields give 1*59+43 = 102
        // and then 102*59+43 = 6061.
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $order_id = this.getOrder_id();
        // Uses exactly the fields equals compares, in the same order, so the equals/hashCode
        // contract holds as long as both lists change together.
        result = result * PRIME + ($order_id == null ? 43 : $order_id.hashCode());
        final java.lang.Object $nonce = this.getNonce();
        result = result * PRIME + ($nonce == null ? 43 : $nonce.hashCode());
        final java.lang.Object $payment_method = this.getPayment_method();
        result = result * PRIME + ($payment_method == null ? 43 : $payment_method.hashCode());
        final java.lang.Object $amount = this.getAmount();
        result = result * PRIME + ($amount == null ? 43 : $amount.hashCode());
        final java.lang.Object $amount_cny = this.getAmount_cny();
        result = result * PRIME + ($amount_cny == null ? 43 : $amount_cny.hashCode());
        final java.lang.Object $currency = this.getCurrency();
        result = result * PRIME + ($currency == null ? 43 : $currency.hashCode());
        final java.lang.Object $product_name = this.getProduct_name();
        result = result * PRIME + ($product_name == null ? 43 : $product_name.hashCode());
        final java.lang.Object $organisation_id = this.getOrganisation_id();
        result = result * PRIME + ($organisation_id == null ? 43 : $organisation_id.hashCode());
        final java.lang.Object $organisation_name = this.getOrganisation_name();
        result = result * PRIME + ($organisation_name == null ? 43 : $organisation_name.hashCode());
        final java.lang.Object $user_id = this.getUser_id();
        result = result * PRIME + ($user_id == null ? 43 : $user_id.hashCode());
        final java.lang.Object $user_name = this.getUser_name();
        result = result * PRIME + ($user_name == null ? 43 : $user_name.hashCode());
        final java.lang.Object $wallet_id = this.getWallet_id();
        result = result * PRIME + ($wallet_id == null ? 43 : $wallet_id.hashCode());
        final java.lang.Object $wallet_name = this.getWallet_name();
        result = result * PRIME + ($wallet_name == null ? 43 : $wallet_name.hashCode());
        final java.lang.Object $qr_code = this.getQr_code();
        result = result * PRIME + ($qr_code == null ? 43 : $qr_code.hashCode());
        final java.lang.Object $qr_code_url = this.getQr_code_url();
        result = result * PRIME + ($qr_code_url == null ? 43 : $qr_code_url.hashCode());
        final java.lang.Object $currency_rate = this.getCurrency_rate();
        result = result * PRIME + ($currency_rate == null ? 43 : $currency_rate.hashCode());
        final java.lang.Object $merchant_reference = this.getMerchant_reference();
        result = result * PRIME + ($merchant_reference == null ? 43 : $merchant_reference.hashCode());
        final java.lang.Object $signature = this.getSignature();
        result = result * PRIME + ($signature == null ? 43 : $signature.hashCode());
        return result;
    }

    @java.lang.Override
    public java.lang.String toString() {
        // Prints every field, nulls as "null" and the signature included, in declaration order.
        return "UnifiedOrderData(order_id=" + this.getOrder_id() + ", nonce=" + this.getNonce() + ", payment_method=" + this.getPayment_method() + ", amount=" + this.getAmount() + ", amount_cny=" + this.getAmount_cny() + ", currency=" + this.getCurrency() + ", product_name=" + this.getProduct_name() + ", organisation_id=" + this.getOrganisation_id() + ", organisation_name=" + this.getOrganisation_name() + ", user_id=" + this.getUser_id() + ", user_name=" + this.getUser_name() + ", wallet_id=" + this.getWallet_id() + ", wallet_name=" + this.getWallet_name() + ", qr_code=" + this.getQr_code() + ", qr_code_url=" + this.getQr_code_url() + ", currency_rate=" + this.getCurrency_rate() + ", merchant_reference=" + this.getMerchant_reference() + ", signature=" + this.getSignature() + ")";
    }
}
