/*
 * Lists the three stroke corner-join styles as lower-case keywords.
 */
package dorrinia.vg.style;

public enum LineJoin {
	miter,
	round,
	bevel
}
