/*
 * Response body that carries a list of wallets; it fills both signing hooks of ResponseBody with
 * no-ops, an MD5 setter that ignores its argument and an empty sign key name.
 */
package net.misara.merchant.controller.organisation.responsebody;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import net.misara.common.domain.WalletVO;
import net.misara.merchant.controller.ResponseBody;

import org.springframework.stereotype.Component;

@EqualsAndHashCode
@ToString
@Component
@Getter
@Setter
public class ReponseWalletListBody extends ResponseBody {

    private List<WalletVO> walletList;

    @Override
    public void setMD5Data(String md5Data) {
    }

    @Override
    public String SignKeyName() {
        return "";
    }
}
