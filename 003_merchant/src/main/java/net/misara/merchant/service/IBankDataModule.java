/*
 * Declares an interface with no methods, so implementers owe nothing.
 */
package net.misara.merchant.service;

public interface IBankDataModule {
}
