package net.misara.merchant.init;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;
import org.springframework.web.filter.CorsFilter;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
@EnableWebMvc
public class WebConfiguration extends WebMvcConfigurerAdapter {

    /**
     * Static files are served from the static folder on the classpath.
     */
    private static final String[] CLASSPATH_RESOURCE_LOCATIONS = {"classpath:/static/"};

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // The interceptor is created with new here instead of being taken from the context, so
        // Spring injects nothing into it.
        InterceptorRegistration registration = registry.addInterceptor(new LoginInterceptor());

        registration.addPathPatterns("/org/wallets/**")
            .addPathPatterns("/org/account/profile")
            .addPathPatterns("/org/account/resetpassword")
            .addPathPatterns("/org/account/paymentpassword")
            .addPathPatterns("/org/account/paymentpassword_verify")
            .addPathPatterns("/org/account/resetpass")
            .addPathPatterns("/org/account/contacts")
            .addPathPatterns("/org/account/orginfo")
            .addPathPatterns("/org/account/permissions")
            .addPathPatterns("/org/account/realname")
            .addPathPatterns("/org/user/notifications/**")
            .addPathPatterns("/org/users/**")
            .addPathPatterns("/org/permissions")
            .addPathPatterns("/org/transactions/**")
            .addPathPatterns("/org/paycompany/payease")
            .addPathPatterns("/org/bankaccounts/**")
            .addPathPatterns("/org/online_stores/**")
            .addPathPatterns("/org/invoice/**")
            .addPathPatterns("/org/withdraw_setting/**")
            .addPathPatterns("/onboard/**")
            .addPathPatterns("/finance/**")
            .addPathPatterns("/notification/**")
            .addPathPatterns("/org/barcode/**")
            .addPathPatterns("/org/daigou/**")
            .addPathPatterns("/org/daigous/**")
            .addPathPatterns("/worldcup/**")
            .addPathPatterns("/org/barcode_margin_rate/**")
            .addPathPatterns("/org/transfer/**")
            .addPathPatterns("/v2/margin")
            .addPathPatterns("/org/prepaid-wallets**")
            .addPathPatterns("/org/prepaid-wallets/**")
            .addPathPatterns("/org/prepaid-wallets/details**")
            .addPathPatterns("/org/app/pre-coupon")
            .addPathPatterns("/org/app/weather/**")
            .addPathPatterns("/org/app/top_up")
            .addPathPatterns("/org/app/scan/verify")
            .addPathPatterns("/org/app/remittance/query/**")
            .addPathPatterns("/org/app/remittance/list")
            .addPathPatterns("/org/app/remittance/need_kyc")
            .addPathPatterns("/org/app/remittance")
            .addPathPatterns("/org/app/query")
            .addPathPatterns("/org/app/invoice/create_order")
            .addPathPatterns("/org/app/goods/query")
            .addPathPatterns("/org/app/goods/pre_coupon/**")
            .addPathPatterns("/org/app/goods/pre_coupon/query")
            .addPathPatterns("/org/app/goods/pre_coupon")
            .addPathPatterns("/org/app/goods/digital_code/query/**")
            .addPathPatterns("/org/app/goods/create_order")
            .addPathPatterns("/org/app/goods/buy")
            .addPathPatterns("/org/app/goods/cancel/**")
            .addPathPatterns("/org/app/goods")
            .addPathPatterns("/org/app/create_order")
            .addPathPatterns("/org/app/businesses/**")
            .addPathPatterns("/org/app/businesses")
            .addPathPatterns("/org/app/payment/cashier")
            .addPathPatterns("/org/app/static/**")
            .addPathPatterns("/org/coupons/**")
            .addPathPatterns("/org/coupons/used_or_expired")
            .addPathPatterns("/org/coupons/take/**")
            .addPathPatterns("/org/coupons/take")
            .addPathPatterns("/org/coupons/mixed_coupons")
            .addPathPatterns("/org/coupons/list")
            .addPathPatterns("/org/coupons/categories")
            .addPathPatterns("/org/coupons")
            .addPathPatterns("/org/pre_coupon/**")
            .addPathPatterns("/org/tickets/**")
            .addPathPatterns("/org/app/raffle/**")
            .addPathPatterns("/org/raffle/**")
            .addPathPatterns("/org/vouchers/**")
        ;

        // The adapter's own addInterceptors adds nothing, so this call leaves the registry as set
        // above.
        super.addInterceptors(registry);
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {

        if (!registry.hasMappingForPattern("/**")) {
            registry.addResourceHandler("/**").addResourceLocations(CLASSPATH_RESOURCE_LOCATIONS);
        }

    }

    @Bean
    public FilterRegistrationBean getTokenValidationFilter() {

        FilterRegistrationBean filterRegistrationBean = new FilterRegistrationBean();

        List<String> urlPatterns = new ArrayList();
        urlPatterns.add("/v2/margin");
        urlPatterns.add("/org/wallets/*");
        urlPatterns.add("/org/account/profile/*");
        urlPatterns.add("/org/account/contacts/*");
        urlPatterns.add("/org/account/orginfo/*");
        urlPatterns.add("/org/account/permissions/*");
        urlPatterns.add("/org/account/paymentpassword/*");
        urlPatterns.add("/org/account/paymentpassword_verify/*");
        urlPatterns.add("/org/account/realname/*");

        urlPatterns.add("/org/users/*");
        urlPatterns.add("/org/user/notifications/*");
        urlPatterns.add("/org/permissions/*");
        urlPatterns.add("/org/transactions/*");
        urlPatterns.add("/org/paycompany/payease/*");
        urlPatterns.add("/org/bankaccounts/*");
        urlPatterns.add("/finance/*");
        urlPatterns.add("/notification/*");
        urlPatterns.add("/org/account/resetpassword/*");
        urlPatterns.add("/org/account/resetpass/*");
        urlPatterns.add("/org/online_stores/*");
        urlPatterns.add("/org/invoice/*");
        urlPatterns.add("/org/withdraw_setting/*");
        urlPatterns.add("/onboard/*");
        urlPatterns.add("/org/barcode/*");
        urlPatterns.add("/org/daigou/*");
        urlPatterns.add("/org/daigous/*");
        urlPatterns.add("/worldcup/*");
        urlPatterns.add("/org/barcode_margin_rate/*");
        urlPatterns.add("/org/transfer/*");
        urlPatterns.add("/org/prepaid-wallets*");
        urlPatterns.add("/org/prepaid-wallets/*");
        urlPatterns.add("/org/prepaid-wallets/details*");
        urlPatterns.add("/org/app/weather/*");
        urlPatterns.add("/org/app/top_up");
        urlPatterns.add("/org/app/scan/verify");
        urlPatterns.add("/org/app/remittance/query/*");
        urlPatterns.add("/org/app/remittance/need_kyc");
        urlPatterns.add("/org/app/remittance/list");
        urlPatterns.add("/org/app/remittance");
        urlPatterns.add("/org/app/query");
        urlPatterns.add("/org/app/invoice/create_order");
        urlPatterns.add("/org/app/goods/query");
        urlPatterns.add("/org/app/goods/pre_coupon/query");
        urlPatterns.add("/org/app/goods/digital_code/query/*");
        urlPatterns.add("/org/app/goods/create_order");
        urlPatterns.add("/org/app/goods/buy");
        urlPatterns.add("/org/app/goods/cancel/*");
        urlPatterns.add("/org/app/create_order");
        urlPatterns.add("/org/app/businesses/*");
        urlPatterns.add("/org/app/businesses");
        urlPatterns.add("/org/app/payment/cashier");
        urlPatterns.add("/org/app/static/*");
        urlPatterns.add("/org/coupons/used_or_expired");
        urlPatterns.add("/org/coupons/take/*");
        urlPatterns.add("/org/coupons/take");
        urlPatterns.add("/org/coupons/list");
        urlPatterns.add("/org/coupons");
        urlPatterns.add("/org/pre_coupon/*");
        urlPatterns.add("/org/tickets/*");
        urlPatterns.add("/org/app/raffle/*");
        urlPatterns.add("/org/raffle/*");
        urlPatterns.add("/org/vouchers/*");

        // The JWT filter is created here with new rather than taken from the application context.
        filterRegistrationBean.setFilter(new JwtValidationFilter());
        filterRegistrationBean.setUrlPatterns(urlPatterns);
        // Registered filters run in ascending order, so the CORS filter at MAX_VALUE - 1 runs
        // before this one. Spring's CorsFilter answers an OPTIONS preflight itself and stops
        // there, so a preflight never reaches the token check.
        filterRegistrationBean.setOrder(Integer.MAX_VALUE);

        return filterRegistrationBean;
    }

    @Bean
    public FilterRegistrationBean getCorsFilter() {
        FilterRegistrationBean filterRegistrationBean = new FilterRegistrationBean();
        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        // The allowed origin, header and method lists each hold only the wildcard. CORS responses
        // therefore accept any calling site on every path registered below.
        CorsConfiguration config = new CorsConfiguration();
        config.addAllowedOrigin("*");
        config.addAllowedHeader("*");
        config.addAllowedMethod("*");
        source.registerCorsConfiguration("/**", config);
        filterRegistrationBean.setFilter(new CorsFilter(source));
        // Placing CORS one step ahead of the JWT filter means a rejected token response still
        // passes through CorsFilter first and carries CORS headers.
        filterRegistrationBean.setOrder(Integer.MAX_VALUE - 1);
        return filterRegistrationBean;
    }

    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        // Only the first Jackson converter found is changed, because the loop stops there.
        for (HttpMessageConverter<?> converter : converters) {
            if (converter instanceof MappingJackson2HttpMessageConverter) {
                MappingJackson2HttpMessageConverter jsonMessageConverter = (MappingJackson2HttpMessageConverter) converter;
                // This mapper belongs to the converter, which need not be the same instance as the
                // ObjectMapper bean injected elsewhere. The setting is therefore certain to affect
                // only this converter's output.
                ObjectMapper objectMapper = jsonMessageConverter.getObjectMapper();
                // With this feature off, dates are written as ISO-8601 text instead of numeric
                // epoch-millisecond timestamps.
                objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
                break;
            }
        }
    }
}
