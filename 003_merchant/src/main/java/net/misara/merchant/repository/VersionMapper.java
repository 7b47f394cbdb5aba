/*
 * Reads release details from the s_version row with id '1', one column per method. There are four
 * groups, each with a version, an address and a description: a plain group, an ios_ group, a
 * google_ group, and n_-prefixed copies of these behind the Daigou methods. Each method returns
 * null if the row is missing.
 */
package net.misara.merchant.repository;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface VersionMapper {

    @Select("select version from s_version where id = '1'")
    String getVersion();

    @Select("select address from s_version where id = '1'")
    String getAddress();

    @Select("select version_desc from s_version where id = '1'")
    String getDesc();

    /**
     * The ios_ columns, read in the same version, address and description order as the first
     * group.
     */
    @Select("select ios_version from s_version where id = '1'")
    String getIOSVersion();

    @Select("select ios_address from s_version where id = '1'")
    String getIOSAddress();

    @Select("select ios_version_desc from s_version where id = '1'")
    String getIOSDesc();

    @Select("select google_version from s_version where id = '1'")
    String getGoogleVersion();

    @Select("select google_address from s_version where id = '1'")
    String getGoogleAddress();

    @Select("select google_version_desc from s_version where id = '1'")
    String getGoogleDesc();

    /**
     * The Daigou methods read the n_-prefixed columns, for example getDaigouVersion reads
     * n_version.
     */
    @Select("select n_version from s_version where id = '1'")
    String getDaigouVersion();

    @Select("select n_address from s_version where id = '1'")
    String getDaigouAddress();

    @Select("select n_version_desc from s_version where id = '1'")
    String getDaigouDesc();

    @Select("select n_ios_version from s_version where id = '1'")
    String getDaigouIOSVersion();

    @Select("select n_ios_address from s_version where id = '1'")
    String getDaigouIOSAddress();

    @Select("select n_ios_version_desc from s_version where id = '1'")
    String getDaigouIOSDesc();

    @Select("select n_google_version from s_version where id = '1'")
    String getDaigouGoogleVersion();

    @Select("select n_google_address from s_version where id = '1'")
    String getDaigouGoogleAddress();

    @Select("select n_google_version_desc from s_version where id = '1'")
    String getDaigouGoogleDesc();
}
