package net.misara.merchant.jdk8;

/**
 * An order of a User in the Optional examples; it carries no data.
 */
public class Order {
}
