/*
 * Receives the send response. RestApiClient wraps a top-level JSON array under the key array, and
 * Gson binds that array to this field.
 */
package net.misara.common.api.mandrill.schema;

/**
 * {
 * "email": "recipient.email@example.com",
 * "status": "sent",
 * "reject_reason": "hard-bounce",
 * "_id": "abc123abc123abc123abc123abc123"
 * }
 */
public class SendTemplateOut {
    RecipientResult[] array;

    /**
     * Prints one line per recipient, or an empty string when the array is null.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();

        if (array != null) {
            for (RecipientResult recipientResult : array)
                buf.append(recipientResult.toString() + "\n");
        }
        return buf.toString();
    }

    public RecipientResult[] getArray() {
        return array;
    }
}
