package net.misara.common.repository;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * A setting of d_configuration: the value svalue stored under the key skey.
 */
@Entity
@Table(name = "d_configuration")
@Data
public class Configuration {
    @Id
    private String id;

    private String skey;

    private String svalue;
}
