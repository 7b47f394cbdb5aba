/*
 * Registers an IBankDataModule implementation as a Spring service bean; it declares no members.
 */
package net.misara.merchant.service.impl;

import net.misara.merchant.service.IBankDataModule;

import org.springframework.stereotype.Service;

@Service
public class CBankDataModule implements IBankDataModule{

}
