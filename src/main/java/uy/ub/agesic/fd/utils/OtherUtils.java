/*
 * Groups small helpers: static ones for a random fraction and a Base64 SHA-256 digest, and
 * instance methods that draw wait and pause intervals from a Random owned by each instance.
 */
package uy.ub.agesic.fd.utils;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

public class OtherUtils {

	public static final int NUM_ITERATIONS = 100;	
	private Random random = new Random();

	public OtherUtils() {
	}

	static final public double randomNumber() {
		double rangeMin = 0.1;
		double rangeMax = 0.5;
		// Result lies in [0.1, 0.5] and is rounded to two decimals; for example, 0.1 + 0.4 * 0.5 =
		// 0.3.
		double randomNum = rangeMin + (rangeMax - rangeMin) * Math.random();
		return Math.round(randomNum * 100d) / 100d;
	}

	/**
	 * Hashes the UTF-8 bytes and Base64-encodes the 32-byte digest into 44 characters. Null, empty
	 * or whitespace-only input returns null.
	 */
	public static String hashSHA256(String cadena) throws Exception {

        if(StringUtils.isNotBlank(cadena)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] hash = digest.digest(cadena.getBytes("UTF-8"));
            return Base64.getEncoder().encodeToString(hash);
        } else {
            return null;
        }
	}

	/**
	 * Devuelve un tiempo de espera aleatorio entre 2000 y 4999.
	 */
	final public int waitTime() {
		return 2000 + this.random.nextInt(3000);
	}

	/**
	 * nextInt(30) gives 0 to 29, so the result ranges from 20 to 49 inclusive.
	 */
	final public int pauseTime() {
		return 20 + this.random.nextInt(30);
	}

}
