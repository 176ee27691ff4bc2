/*
 * Callback mapping one input to one output, applied per regex match.
 */
package com.brateria.util.emoji;

interface Function<I,O> {
	O apply(I input);
}
