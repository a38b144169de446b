/*
 * Gives each packet kind a fixed wire id from 0 to 15. fromId scans values() in order and returns
 * null, not an exception, for an id that has no constant.
 */
package dev.solrarix.msg_encryption.api.packet;

public enum PacketType {
	CLIENT_INFO(0),
	AUTH_REQUEST(1),
	AUTH_FAILURE_RESPONSE(2),
	AUTH_SUCCESS_RESPONSE(3),
	CLIENT_STATE(4),
	CONNECTION_CLOSE(5),
	PLAYER_STATUS_REQUEST(6),
	PLAYER_STATUS_RESPONSE(7),
	CONNECTION_CREATE_REQUEST(8),
	CONNECTION_CREATE_FAILURE_RESPONSE(9),
	CONNECTION_CREATE_SUCCESS_RESPONSE(10),
	HEARTBEAT(11),
	PREPARE_CONNECTION(12),
	CONNECTION_SEND_DATA(13),
	CONNECTION_SEND_GROUP_DATA(14),
	CONNECTION_DATA(15),
	;

	/**
	 * Ids must stay unique, because fromId returns the first constant that matches.
	 */
	private final int id;

	PacketType(int id) {
		this.id = id;
	}

	public static PacketType fromId(int id) {
		for(var type : values()) {
			if(type.id == id) {
				return type;
			}
		}
		return null;
	}

	public int id() {
		return id;
	}
}
