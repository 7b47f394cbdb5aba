/*
 * Response body that groups lists of simplified PayEase company info under string keys; the MD5
 * setter ignores its input and the sign key name is null.
 */
package net.misara.merchant.controller.organisation.responsebody;

import java.util.List;
import java.util.Map;

import lombok.Data;

import net.misara.common.domain.SimplePayEaseCompanyInfo;
import net.misara.merchant.controller.ResponseBody;

@Data
public class ResponsePayEaseBody extends ResponseBody {

    private Map<String, List<SimplePayEaseCompanyInfo>> payEaseCompanies;

    @Override
    public void setMD5Data(String md5Data) {

    }

    @Override
    public String SignKeyName() {
        return null;
    }
}
