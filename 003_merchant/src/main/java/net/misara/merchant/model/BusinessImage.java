/*
 * Can be built with Lombok's builder or either constructor; businessId links each image to its
 * business, and the class is Serializable.
 */
package net.misara.merchant.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of d_business_images.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BusinessImage implements Serializable {
    private Integer id;
    private Integer businessId;
    private String url;
    private String title;
    private String description;
}
