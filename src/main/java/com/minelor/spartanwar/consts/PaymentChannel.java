package com.minelor.spartanwar.consts;

/**
 * Where an order was paid; stored in the order table as its int value.
 */
public enum PaymentChannel {
	GOOGLE_PLAY(1);

	private final int value;

	PaymentChannel(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	/**
	 * @return the channel stored as value, or null for a value that names none.
	 */
	public static PaymentChannel valueOf(int value) {
		for (PaymentChannel channel : values()) {
			if (channel.value == value) {
				return channel;
			}
		}
		return null;
	}
}
