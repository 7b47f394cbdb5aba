/*
 * Holds a name and a list of Order values, with Lombok accessors.
 */
package net.misara.merchant.jdk8;

import java.util.List;

import lombok.Data;

@Data
public class User {

    private String name;
    private List<Order> orders;
}
