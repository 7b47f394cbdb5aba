/*
 * Starts the merchant service either as a standalone Spring Boot process through main or as a WAR
 * inside a servlet container through configure. The annotations widen component, JPA repository
 * and entity scanning to both the common and merchant package trees. They also switch on scheduled
 * tasks, annotation-driven transactions and JMS listeners.
 */
package net.misara.merchant;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.support.SpringBootServletInitializer;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jms.annotation.EnableJms;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@ComponentScan(
    basePackages = { "net.misara.common", "net.misara.merchant" })
@SpringBootApplication
@EnableAutoConfiguration
@EnableScheduling
@EnableTransactionManagement
@EnableJpaRepositories(basePackages = { "net.misara.merchant", "net.misara.common" })
@EntityScan(basePackages = { "net.misara.merchant", "net.misara.common" })
@EnableJms
public class MerchantServiceApplication extends SpringBootServletInitializer {

    // Called when a servlet container boots the WAR; it registers this class as the configuration
    // source so the same annotations apply as when main runs.
    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder builder) {
        return builder.sources(MerchantServiceApplication.class);
    }

    public static void main(String[] args) {
        SpringApplication.run(MerchantServiceApplication.class, args);
    }
}
