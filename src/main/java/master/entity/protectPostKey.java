/*
 * Keeps a rotating pair of protection keys. resetKey makes a fresh current key and demotes the
 * previous one to old, and checkKey still accepts the old key for timer_key_old_expired
 * milliseconds (120000, two minutes) after the rotation. An int formed by XOR of the current key's
 * characters is cached in bitwiseOfProtectCurrent and rebuilt on rotation and on
 * getProtectCurrent.
 */
package master.entity;

import master.lib.libSupport;

public class protectPostKey {

	private String key_protect_current = libSupport.createID();
	/**
	 * Stays 0 until buildBitWise first runs, and getBitwise does not rebuild it.
	 */
	public int bitwiseOfProtectCurrent = 0;
	/**
	 * At construction, the old and current keys are two separate fresh ids.
	 */
	public String key_protect_old = libSupport.createID();
	public long timer_creeate = System.currentTimeMillis();
	public long timer_update_key = System.currentTimeMillis();
	public long timer_key_old_expired = 120000L;

	public String resetKey() {
		String key_new = libSupport.createID();
		key_protect_old = key_protect_current;
		key_protect_current = key_new;
		timer_update_key = System.currentTimeMillis();
		buildBitWise();
		return key_new;
	}

	/**
	 * A null key_ throws NullPointerException.
	 */
	public boolean checkKey(String key_) {
		boolean rs_ = true;
		if (key_.equals(key_protect_current)) {
			rs_ = true;
		} else if (key_.equals(key_protect_old) && System.currentTimeMillis() < timer_update_key + timer_key_old_expired) {
			rs_ = true;
		} else {
			rs_ = false;
		}
		return rs_;
	}
	
	public int getBitwise() {
		return bitwiseOfProtectCurrent;
	}

	public String getProtectCurrent() {
		buildBitWise();
		return key_protect_current;
	}

	// XOR of all characters of the current key
	private void buildBitWise() {
		char[] byte_from_string = key_protect_current.toCharArray();
		int size_data_protect = byte_from_string.length;
		int build_bitwise = 0;
		// An empty key leaves the previously cached value untouched.
		if ((size_data_protect > 0)) {
			build_bitwise = byte_from_string[0];
			for (int i_data = 1; i_data < byte_from_string.length; i_data++) {
				// Example: the key "ab" gives 97 ^ 98 = 3.
				build_bitwise = build_bitwise ^ byte_from_string[i_data];
			}
			bitwiseOfProtectCurrent = build_bitwise;
		}
	}

}
