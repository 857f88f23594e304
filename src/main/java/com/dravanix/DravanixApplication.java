package com.dravanix;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Starts the service. Every request signs in with HTTP Basic as the administrator set by the
 * {@code spring.security.user.*} settings; the endpoints check the role themselves.
 */
@SpringBootApplication
@EnableMethodSecurity
public class DravanixApplication {

    public static void main(final String[] args) {
        SpringApplication.run(DravanixApplication.class, args);
    }

    /**
     * CSRF is off: the API is called with Basic credentials on each request, never from a
     * browser session.
     */
    @Bean
    public SecurityFilterChain apiSecurity(final HttpSecurity http) throws Exception {
        return http.authorizeHttpRequests(requests -> requests.anyRequest().authenticated())
                .httpBasic(Customizer.withDefaults())
                .csrf(AbstractHttpConfigurer::disable)
                .build();
    }
}
