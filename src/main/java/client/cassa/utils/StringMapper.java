/*
 * Turns a value of type T into a String through a single map method.
 */
package client.cassa.utils;

public interface StringMapper<T> {
	String map(T value);
}
