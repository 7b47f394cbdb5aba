package net.misara.common.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring Data JPA repository keyed by a String id, with native SQL on d_configuration.
 * getConfigByKey expects one row per skey, and several matches raise an error. Pass a non-empty
 * keys list to getConfigsByKeys.
 */
@Transactional
@Repository
public interface ConfigurationMapper extends JpaRepository<Configuration, String> {

  /**
   * Get the config by key.
   *
   * @param key key
   * @return config
   */
  @Query(value = "SELECT * FROM d_configuration WHERE skey = :key", nativeQuery = true)
  Configuration getConfigByKey(@Param("key") String key);

  /**
   * Get the configs by keys.
   * @param keys
   * @return
   */
  @Query(value = "select * from d_configuration where skey in :keys",
      nativeQuery = true)
  List<Configuration> getConfigsByKeys(@Param("keys") List<String> keys);
  
}
