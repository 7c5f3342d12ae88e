/*
 * Declares two getters that implementers answer: the message text and its numeric type.
 */
package dorrinia.validators;

/**
 * A message and its type; a higher type is more severe.
 */
public interface IMessageProvider {
	String getMessage();
	int getMessageType();
}
