/*
 * Declares a one-method callback that receives a single value and returns nothing.
 */
package client.cassa.utils;

public interface Consumer<T>
{
	void consume(T t);
}
