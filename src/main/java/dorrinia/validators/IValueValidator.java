/*
 * Validator contract: a yes or no check of one value, with the message and type taken from
 * IMessageProvider.
 */
package dorrinia.validators;

public interface IValueValidator<T> extends IMessageProvider {
	boolean isValid(T value);
}
