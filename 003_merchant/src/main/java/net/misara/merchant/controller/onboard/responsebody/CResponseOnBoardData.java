/*
 * Carries onboarding data back to the client as a response body, in public fields for business
 * details, a store and a contact record, picture lists and director and shareholder identity
 * lists, typed from OrgOnBoard's nested classes.
 */
package net.misara.merchant.controller.onboard.responsebody;

import java.util.List;

import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.model.OrgOnBoard;

public class CResponseOnBoardData extends ResponseBody {

    public int step;
    public String business_name;
    public String brand_name;
    public OrgOnBoard.BusinessStore store;
    public OrgOnBoard.BusinessContact contact;
    public List<OrgOnBoard.PicInfo> store_pics;
    public int draft;
    public String business_industry;
    public String expected_transaction;
    public String expected_customer_number;
    public String employee_number;
    public List<OrgOnBoard.PicInfo> address_pics;
    public List<OrgOnBoard.PicInfo> certificate_pics;
    public List<OrgOnBoard.IDInfo> directors;
    public List<OrgOnBoard.IDInfo> shareholders;
}
