/*
 * Plain data holder pairing a sender id with a receiver id.
 */
package net.misara.merchant.model;

import lombok.Data;

@Data
public class InvitationCode {
	private String sender_id;
	private String receiver_id;
}
