/*
 * Serves read-only business listings over GET under two base paths, /org/app and /ewallet. Both
 * endpoints read Business rows through BusinessMapper and pass each row through
 * generateBusinessResponse, which copies its properties and attaches the images and opening hours
 * fetched by its id. The list endpoint normalises paging before it queries. The single endpoint
 * reports a missing row with a result code rather than an HTTP error.
 */
package net.misara.merchant.controller.business;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.business.response.BusinessResponse;
import net.misara.merchant.controller.business.response.GetBusinessResponse;
import net.misara.merchant.controller.business.response.GetBusinessesResponse;
import net.misara.merchant.model.Business;
import net.misara.merchant.model.BusinessImage;
import net.misara.merchant.model.BusinessOpeningHour;
import net.misara.merchant.repository.BusinessMapper;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping({"/org/app", "/ewallet"})
public class BusinessController {

    @Autowired
    BusinessMapper businessMapper;

    private static final Logger logger = LoggerFactory.getLogger(BusinessController.class);

    @GetMapping("/businesses")
    public ResponseEntity<?> getBusinessList(@RequestParam(value = "businessName", required = false) String businessName,
                                             @RequestParam(value="featuredOnly", required = false) Boolean featuredOnly,
                                             @RequestParam(value="offset", required = false) Integer offset,
                                             @RequestParam(value="pageSize", required = false) Integer pageSize) {
        // Null or non-positive offsets fall back to the first row, so offset=-5 becomes 0.
        if (offset == null || offset <= 0) {
            offset = 0;
        }

        // Null or non-positive page sizes fall back to 10, so pageSize=0 queries 10 rows.
        if (pageSize == null || pageSize <= 0) {
            pageSize = 10;
        }

        GetBusinessesResponse getBusinessesResponse = new GetBusinessesResponse();
        // A missing featuredOnly flag is passed to the mapper as false, never as null.
        List<Business> businesses = businessMapper.getBusinessList(businessName, featuredOnly != null && featuredOnly, offset, pageSize);
        // The list is set before the loop so the response carries an empty list, not null, when no
        // rows match.
        getBusinessesResponse.setBusinessList(new ArrayList<>());

        if (CollectionUtils.isNotEmpty(businesses)) {
            for (Business business : businesses) {
                getBusinessesResponse.getBusinessList().add(generateBusinessResponse(business));
            }
        }

        return new ResponseEntity<>(getBusinessesResponse, HttpStatus.OK);
    }

    @GetMapping("/businesses/{id}")
    public ResponseEntity<?> getBusiness(@PathVariable(value = "id", required = true) Integer id) {

        Business business = businessMapper.getBusiness(id);
        GetBusinessResponse response = new GetBusinessResponse();
        if (business != null) {
            BusinessResponse businessResponse = generateBusinessResponse(business);
            response.setBusiness(businessResponse);
        } else {
            // A missing id still answers HTTP 200 with business left null, so callers must check
            // the code.
            response.setCode(ResCode.APP_BUSINESS_GET_ONE_NOT_EXIST);
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    // Each call issues two more mapper queries, one for images and one for opening hours, so a
    // page of 10 businesses costs 1 + 2×10 = 21 queries.
    private BusinessResponse generateBusinessResponse(Business business) {
        BusinessResponse businessResponse = new BusinessResponse();
        BeanUtils.copyProperties(business,businessResponse);
        List<Integer> businessIds = Collections.singletonList(business.getId());
        List<BusinessImage> businessImages = businessMapper.getBusinessImagesByBusinessIds(businessIds);
        List<BusinessOpeningHour> businessOpenHours = businessMapper.getBusinessOpeningHoursByBusinessId(business.getId());
        // Empty or null results leave images and openingHours null rather than set to empty lists.
        if (CollectionUtils.isNotEmpty(businessImages)) {
            businessResponse.setImages(businessImages);
        }
        if (CollectionUtils.isNotEmpty(businessOpenHours)) {
            businessResponse.setOpeningHours(businessOpenHours);
        }
        return businessResponse;
    }


}
