/*
 * Response body that builds a drop-down list one item at a time; its signing hooks are no-ops with
 * an empty sign key name.
 */
package net.misara.merchant.controller.organisation.responsebody;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.misara.common.model.DropDownItem;
import net.misara.merchant.controller.ResponseBody;

@EqualsAndHashCode(callSuper = false)
@Data
public class ResponseDropDownBody extends ResponseBody {

    private List<DropDownItem> dropDownItems;

    {
        // The instance initializer gives each new object an empty list, so addDropDownItem can
        // append straight away; the Lombok setter can still replace the list later.
        dropDownItems = new ArrayList<>();
    }

    public void addDropDownItem(DropDownItem dropDownItem) {
        dropDownItems.add(dropDownItem);
    }

    @Override
    public void setMD5Data(String md5Data) {

    }

    @Override
    public String SignKeyName() {
        return "";
    }
}
