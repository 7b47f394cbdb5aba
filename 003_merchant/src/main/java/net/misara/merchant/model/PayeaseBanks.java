/*
 * Holds one serializable bank entry that pairs an id with a bank number and a bank name, built
 * through Lombok's builder or constructors.
 */
package net.misara.merchant.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class PayeaseBanks implements Serializable {
    @Getter
    private int id;
    @Getter
    @Setter
    private int bank_id;
    @Getter
    @Setter
    private String bank_name;

    /**
     * setBankid and setBankname write the same fields as the Lombok-generated setBank_id and
     * setBank_name.
     */
    public void setBankid ( int bank_id){
        this.bank_id = bank_id;
    }
    public void setBankname ( String bank_name){
        this.bank_name = bank_name;
    }

    public void setId ( int id){
        this.id = id;
    }

}
