/*
 * Single-method contract that maps a radius to an area, so a lambda can implement it.
 */
package net.misara.merchant.jdk8;

@FunctionalInterface
public interface MyFunctionalInterface {
    Double area(Double radius);

}
