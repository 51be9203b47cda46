/*
 * Function from T to R whose apply may throw the checked AdpsException.
 */
package cn.com.drabevia.adps;

@FunctionalInterface
public interface IPeerFunction<T, R> {
	R apply(T t) throws AdpsException;
}
