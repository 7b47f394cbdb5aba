/*
 * Extends a Business row with its images and opening hours;
 * BusinessController.generateBusinessResponse builds it by copying the Business properties. The
 * explicit accessors take the place of the ones @Data would generate, and @AllArgsConstructor
 * covers only these two list fields, not inherited ones.
 */
package net.misara.merchant.controller.business.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.misara.merchant.model.Business;
import net.misara.merchant.model.BusinessImage;
import net.misara.merchant.model.BusinessOpeningHour;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BusinessResponse extends Business {
    private List<BusinessOpeningHour> openingHours;
    private List<BusinessImage> images;

    public List<BusinessOpeningHour> getOpeningHours() {
        return openingHours;
    }

    public List<BusinessImage> getImages() {
        return images;
    }

    public void setOpeningHours(List<BusinessOpeningHour> openingHours) {
        this.openingHours = openingHours;
    }

    public void setImages(List<BusinessImage> images) {
        this.images = images;
    }
}
