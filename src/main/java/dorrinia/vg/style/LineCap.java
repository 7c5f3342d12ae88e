/*
 * Lists the three stroke end-cap styles as lower-case keywords.
 */
package dorrinia.vg.style;

public enum LineCap {
	butt,
	round,
	square
}
