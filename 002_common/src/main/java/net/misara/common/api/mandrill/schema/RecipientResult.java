/*
 * Holds one recipient's outcome, which Gson fills from the send response by matching field names.
 */
package net.misara.common.api.mandrill.schema;

public class RecipientResult {
    String email;
    String status;
    String reject_reason;
    String _id;

    public String getEmail() {
        return email;
    }

    public String getStatus() {
        return status;
    }

    public String getReject_reason() {
        return reject_reason;
    }

    public String get_id() {
        return _id;
    }

    /**
     * A null reject_reason prints as nothing, which leaves a trailing space.
     */
    public String toString(){
        return _id + " " + email + " " + status + " " + (reject_reason != null ? reject_reason : "");
    }

    /**
     * The match ignores case, and a null status gives false.
     */
    public Boolean isSent(){
        return status != null && status.equalsIgnoreCase("sent");
    }


}
