package net.misara.merchant.controller.organisation.responsebody;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;

@Data
public class ResponseContactsBody extends ResponseBody {

    private List<ContactInfo> contactInfoList = new ArrayList<>();

    /**
     * A payee the user has paid. It is stored as JSON, so the snake_case names are its keys.
     */
    @Data
    public static class ContactInfo {

        private String name;

        private String phone;

        private String wallet_id;

        private String wallet_name;

        private String first_name;

        private String last_name;
    }
}
