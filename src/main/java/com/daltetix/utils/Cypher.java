/*
 * Swaps letters and digits through two tables of equal length, 62 characters each. cypher looks
 * each character up in the plain table and emits the character at the same index of the other
 * table, and decypher does the reverse lookup. Any character outside the table it searches, such
 * as a space or punctuation, is copied unchanged.
 */
package com.daltetix.utils;

import java.util.LinkedList;
import java.util.List;

public class Cypher {
	
	private List<String> plain;
	private List<String> cypher;
	
	public Cypher() {
		plain = new LinkedList<String>();
		cypher = new LinkedList<String>();
		String allPlain = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		String allCypher = "Q0W1E2R3T4Y5U6I7O8P9LKJHGFDSAZXCVBNMmnbvcxzasdfghjklpoiuytrewq";
		char[] listPlain = allPlain.toCharArray();
		char[] listCypher = allCypher.toCharArray();
		for (char c: listPlain) {
			plain.add(String.valueOf(c));
		}
		for (char c: listCypher) {
			cypher.add(String.valueOf(c));
		}
	}
	
	public String cypher(String toCypher) {
		String cyphered = "";
		// Null or empty input yields an empty string. contains and indexOf each scan the list
		// linearly, so every character costs up to two scans.
		if ((toCypher != null) && !toCypher.isEmpty()) {
			char[] list = toCypher.toCharArray();
			for (int i = 0; i < list.length; i++) {
				if (!plain.contains(String.valueOf(list[i]))) {
					cyphered += String.valueOf(list[i]);
				} else {
					cyphered += cypher.get(plain.indexOf(String.valueOf(list[i])));
				}
			}
		}
		return cyphered;
	}
	
	public String decypher(String toDecypher) {
		String decyphered = "";
		if ((toDecypher != null) && !toDecypher.isEmpty()) {
			char[] list = toDecypher.toCharArray();
			for (int i = 0; i < list.length; i++) {
				if (!cypher.contains(String.valueOf(list[i]))) {
					decyphered += String.valueOf(list[i]);
				} else {
					decyphered += plain.get(cypher.indexOf(String.valueOf(list[i])));
				}
			}
		}
		return decyphered;
	}
}
