/*
 * An image of the business in businessId, with its URL, title and description.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class BusinessImageDO implements Serializable {
    private Integer id;
    private Integer businessId;
    private String url;
    private String title;
    private String description;
}
