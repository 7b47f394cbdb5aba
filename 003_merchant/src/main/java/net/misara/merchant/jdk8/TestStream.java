/*
 * Declares an empty public class with no fields or methods.
 */
package net.misara.merchant.jdk8;

public class TestStream {
}
